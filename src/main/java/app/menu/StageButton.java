/*
 * Shows a stage image centred in a given area with a text label on top. The label is translucent
 * blue when the terrain is unlocked; when it is locked the label is orange and the image is
 * greyed. Releasing a touch over the image opens the map, but only when the menu screen's input is
 * not paused and this button's index equals the screen's current mapIndex; the click sound plays
 * only when that selection happens. The owning MenuScreen is reached through the listener.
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

public final class StageButton extends Group {
    Image image;
    Table label;
    int stageIndex;

    private StageListener listener;

    float width = 1280;
    float height = 768;

    float scale = 1.0f;


    /**
     * Scales the 780x440 image by 0.3 to 234x132 and centres it. For a 300x200 group that puts the
     * image at x = (300 - 234) / 2 = 33 and y = (200 - 132) / 2 = 34.
     */
    public StageButton(int stageIndex, String str, String imageName,
                       TextureAtlas uiAtlas,
                       float groupW, float groupH, StageListener listener) {
        super();
        this.listener = listener;
        this.stageIndex = stageIndex;
        image = AssetChecker.createImage(uiAtlas.findRegion(imageName));
        Color color = image.getColor();

        label = new Table();
        label.setTouchable(Touchable.disabled);
        // Both branches add the same text; only the label colour and the grey tint on the image
        // tell an unlocked stage from a locked one.
        if (GameSetting.getInstance().isTerrainUnlocked(stageIndex)) {
            color = Color.BLUE.cpy();
            color.a = 0.5f;
            label.add(new ScalableWidget(str, 3.0F, color, 0));
        } else {
            color = Color.ORANGE.cpy();
            color.a = 0.5f;
            label.add(new ScalableWidget(str, 3.0F, color, 0));
            image.setColor(Color.GRAY);
        }

        scale = 0.3f;
        width = groupW;
        height = groupH;

        label.setX(groupW / 2);
        label.setY(height / 2);

        image.setSize(780 * scale, 440 * scale);
        image.setX((width - 780 * scale) / 2);
        image.setY((height - 440 * scale) / 2);

        // Text wider than the 234-unit image is hidden.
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
                                  // Only a release that lands inside the image counts, even though
                                  // touchUp also fires for releases elsewhere.
                                  if (x >= 0 && x < image.getWidth() && y >= 0 && y < image.getHeight()) {
                                      if (StageButton.this.listener != null) {
                                          // The listener must be a StageListenerBridge for this
                                          // cast to succeed.
                                          MenuScreen screen = ((StageListenerBridge) StageButton.this.listener).screen;
                                          // Only the map currently shown in the carousel can be opened.
                                          if (!screen.inputPaused) {
                                              int current = screen.mapIndex;
                                              if (StageButton.this.stageIndex == current) {
                                                  // Nothing here checks whether the terrain is
                                                  // unlocked; the index match and the paused flag are
                                                  // the only conditions.
                                                  screen.selectMap(current);
                                                  if (screen.settings.isSoundOn()) {
                                                      screen.clickSound.play(screen.settings.getSoundVolume());
                                                  }
                                              }
                                          }
                                      }
                                  }
                                  // Calling the parent keeps ClickListener's pressed and over
                                  // state in step.
                                  super.touchUp(event, x, y, pointer, button);
                              }
                          });}

    public interface StageListener {
    }
}
