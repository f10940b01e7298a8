package net.mivorio.dev260045.app804495;

/**
 * Resource tables that the layout classes read by name.
 */
public final class AppResources {

    public static final class Styleable {
        /** The scrim attribute of the ScrimInsets layouts; index 0 is the scrim drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
