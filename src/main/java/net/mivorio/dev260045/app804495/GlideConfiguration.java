package net.mivorio.dev260045.app804495;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    /**
     * Only the PREFER_ARGB_8888 setting is changed; the builder is otherwise left as given.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }

}
