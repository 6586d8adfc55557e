/*
 * Plugs query-result cells into Glide's loading pipeline. When Glide asks, registerComponents'
 * factory builds a loader that wraps the registry's own byte[]-to-ByteBuffer loader, so a blob
 * cell is decoded and cached the same way as any raw byte array.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.nio.ByteBuffer;

/** Makes GlideApp, and lets Glide load a blob cell by handing its bytes to Glide's byte[] loader. */
@GlideModule
public class SQLiteMasterGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Prepended, so this loader is tried ahead of any other registered for SQLColumnValue.
        registry.prepend(SQLColumnValue.class, ByteBuffer.class, new ModelLoaderFactory<SQLColumnValue, ByteBuffer>() {
            @NonNull
            @Override
            public ModelLoader<SQLColumnValue, ByteBuffer> build(@NonNull MultiModelLoaderFactory multiFactory) {
                // Asking multiFactory reuses whatever byte[] loader the registry already holds.
                final ModelLoader<byte[], ByteBuffer> bytes = multiFactory.build(byte[].class, ByteBuffer.class);
                return new ModelLoader<SQLColumnValue, ByteBuffer>() {
                    @Override
                    public LoadData<ByteBuffer> buildLoadData(@NonNull SQLColumnValue cell, int width, int height, @NonNull Options options) {
                        return bytes.buildLoadData(cell.bData, width, height, options);
                    }

                    @Override
                    public boolean handles(@NonNull SQLColumnValue cell) {
                        // A cell whose bData is null is declined, so buildLoadData is never handed
                        // a null array.
                        return cell.bData != null;
                    }
                };
            }

            // There is nothing to release, because the factory keeps no state of its own.
            @Override
            public void teardown() {
            }
        });
    }
}
