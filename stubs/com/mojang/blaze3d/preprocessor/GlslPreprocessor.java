// Stand-in for Blaze3D's GlslPreprocessor class (not the real product): only what the mod calls.
package com.mojang.blaze3d.preprocessor;

public abstract class GlslPreprocessor {
}
