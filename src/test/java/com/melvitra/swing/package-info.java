/** The app's screens draw as on a device, so screenshots show them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.melvitra.swing;

import org.robolectric.annotation.GraphicsMode;
