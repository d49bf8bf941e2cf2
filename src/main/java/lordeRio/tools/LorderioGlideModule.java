package lordeRio.tools;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide's annotation processor generate GlideApp in this package. It sets no options.
 */
@GlideModule
public final class LorderioGlideModule extends AppGlideModule {
}
