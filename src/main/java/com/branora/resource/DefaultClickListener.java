/*
 * Plain ClickListener that ButtonActor uses to track press and hover.
 */
package com.branora.resource;

import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class DefaultClickListener extends ClickListener {};
