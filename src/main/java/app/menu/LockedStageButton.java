/*
 * Shows a bike image centred in a given area, with a faded orange text label on top only while
 * that bike is locked. Releasing a touch over the image plays the click sound when sound is on and
 * asks the menu screen to select this bike. The listener passed in is used only to reach the
 * MenuScreen that owns the button.
 */
package app.menu;

import util.AssetChecker;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.branora.resource.GameSetting;
import com.branora.resource.ScalableWidget;

public final class LockedStageButton extends Group {
    Image image;
    Table label;
    int bikeIndex;

    private LockedStageListener listener;

    float width = 1280;
    float height = 768;

    float scale = 1.0f;


    /**
     * Scales the 900x540 image by 0.3 to 270x162 and centres it in groupW x groupH. For a 400x300
     * group that puts the image at x = (400 - 270) / 2 = 65 and y = (300 - 162) / 2 = 69.
     */
    public LockedStageButton(int bikeIndex, String str, String imageName,
                             TextureAtlas uiAtlas,
                             float groupW, float groupH, LockedStageListener listener) {
        super();
        this.listener = listener;
        this.bikeIndex = bikeIndex;
        image = AssetChecker.createImage(uiAtlas.findRegion(imageName));

        label = new Table();
        label.setTouchable(Touchable.disabled);
        Color color = Color.ORANGE.cpy();
        color.a = 0.4f;
        // An unlocked bike leaves the table empty, so its preferred width is 0 and the label is
        // kept visible but draws nothing.
        if (!GameSetting.getInstance().isBikeUnlocked(bikeIndex)) {
            label.add(new ScalableWidget(str, 2.0F, color, 0));
        }

        scale = 0.3f;
        width = groupW;
        height = groupH;

        label.setX(groupW / 2);
        label.setY(height / 2);

        image.setSize(900 * scale, 540 * scale);
        image.setX((width - 900 * scale) / 2);
        image.setY((height - 540 * scale) / 2);

        // Text wider than the 270-unit image is hidden rather than allowed to spill past the
        // image's edges.
        if (label.getPrefWidth() > image.getWidth()) {
            label.setVisible(false);
        } else  {
            label.setVisible(true);
        }

        addActor(image);
        addActor(label);

        image.addListener(new ClickListener() {
            @Override
            public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // ClickListener calls touchUp even when the finger is released off the image, so
                // this bounds check limits selection to releases over it.
                if (x >= 0 && x < image.getWidth() && y >= 0 && y < image.getHeight()) {
                    if (LockedStageButton.this.listener != null) {
                        // This cast only works when the listener is a ScreenCallbackHolder;
                        // any other listener type throws ClassCastException.
                        MenuScreen screen = ((ScreenCallbackHolder) LockedStageButton.this.listener).screen;
                        if (screen.settings.isSoundOn()) {
                            screen.clickSound.play(screen.settings.getSoundVolume());
                        }
                        screen.selectBike(LockedStageButton.this.bikeIndex, false);
                    }
                }
                // Calling the parent keeps ClickListener's pressed and over state correct for
                // later touches.
                super.touchUp(event, x, y, pointer, button);
            }
        });
    }

    public interface LockedStageListener {
    }

}
