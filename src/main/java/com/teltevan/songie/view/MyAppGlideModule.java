package com.teltevan.songie.view;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

// Lets Glide generate the GlideApp API used by the adapters
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
