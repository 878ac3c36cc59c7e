/*
 * Draws a 1240x580 map: a background image, one overlay per segment between stage points, one
 * button per stage point, and a bouncing arrow over the selected stage. build creates every actor
 * from normalized points, with y measured from the top, and from saved progress. Stages up to
 * completedCount are enabled; later stages and the final point are disabled. relayout recomputes
 * sizes and positions afterwards and needs build to have run first, because it resizes the
 * background and the arrow. Selecting a stage fills title and status, and updateSelection also
 * flags the MenuScreen layout for refresh.
 */
package app.menu;

import util.AssetChecker;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.branora.resource.ButtonActor;
import com.branora.resource.GameSetting;
import com.branora.resource.Localizer;

import java.util.ArrayList;
import java.util.List;

public final class StageMap extends Group {
    /**
     * Set by updateLabels; null until build has selected a stage.
     */
    public String status;
    public String title;
    private Image background;
    private ArrayList<ButtonActor> stageButtons;
    private ArrayList<Image> stageImages;
    /**
     * Saved count of completed stages on this map; stages and segments with a lower index are
     * drawn as completed.
     */
    int completedCount;
    private List<Vector2> points;
    StageMapListener listener;
    private float tileSize;
    ArrowButton arrowButton;
    /**
     * Index of the stage under the arrow.
     */
    int selected;

    public StageMap() {
        super();
        points = new ArrayList<>();
        stageButtons = new ArrayList<>();
        stageImages = new ArrayList<>();
        selected = 0;
        completedCount = 0;
    }

    private void resizeActors() {
        setSize(1240f, 580f);
        // Gives 580 / 3.6, about 161.1 units per stage button, so the arrow is about 80.6 wide and
        // 96.7 tall.
        tileSize = Math.min(1240f, 580f) / 3.6f;
        background.setSize(1240f, 580f);
        arrowButton.setSize(tileSize / 2f, tileSize * 0.6f);
        for (int i = 0; i < stageImages.size(); ++i) {
            // Each overlay covers the whole map so that it lines up with the background.
            stageImages.get(i).setSize(1240f, 580f);
        }
    }

    // Bounces the arrow above the given position and squashes it briefly at the end of each cycle.
    final void animateArrow(final float posX, final float posY) {
        arrowButton.clearActions();
        arrowButton.setPosition(posX, posY);
        arrowButton.setOrigin(arrowButton.getWidth() / 2f, arrowButton.getHeight() / 2f);
        // Clearing first stops repeated calls from stacking animations. Each endless cycle lasts 2
        // seconds. The arrow rises tileSize / 4, about 40.3 units, over 1 second and falls back
        // over 1 second. In parallel the scale holds at 1 for 0.8 seconds, waits 1 second, then
        // squashes the height to 0.8 over the last 0.2 seconds; the next cycle's first step
        // restores it.
        arrowButton.addAction(Actions.repeat(-1, Actions.parallel(Actions.sequence(Actions.moveTo(posX, posY + tileSize / 4f, 1f, Interpolation.pow3Out), Actions.moveTo(posX, posY, 1f, Interpolation.pow3In)), Actions.sequence(Actions.scaleTo(1f, 1f, 0.8f), Actions.delay(1f), Actions.scaleTo(1f, 0.8f, 0.2f, Interpolation.pow3In)))));
    }

    /**
     * For stageIndex 0 the title is the localized "Stage " followed by 1. A positive saved result
     * time shows as completed with the formatted time; zero or less shows as uncompleted.
     */
    final void updateLabels(int mapIndex, int stageIndex) {
        status = null;
        title = Localizer.getInstance().get("Stage ") + String.valueOf(stageIndex + 1);
        float resultTime = GameSetting.getInstance().getTerrainResultTime(mapIndex, stageIndex);
        if (resultTime > 0) {
            status = Localizer.getInstance().get("Completed: ") + AssetChecker.formatTime(resultTime);
        } else {
            status = Localizer.getInstance().get("Uncompleted");
        }
    }

    /**
     * Selects a stage on the map: refreshes the title and status, then marks the menu layout dirty
     * so the sttitle and stinfo texts show them.
     */
    static void updateSelection(StageMap map, int mapIndex, int stageIndex, float x, float y) {
        // The map's listener must be a StageMapBridge for this cast to succeed.
        map.updateLabels(mapIndex, stageIndex);
        ((StageMapBridge) map.listener).screen.layoutDirty = true;
    }

    public final void relayout() {
        resizeActors();
        for (int i = 0; i < stageButtons.size(); ++i) {
            ButtonActor button = stageButtons.get(i);
            button.setSize(tileSize, tileSize);
            // Stage points are normalized, with y measured from the top.
            float btnX = points.get(i).x * 1240f - button.getWidth() / 2f;
            float btnY = (1f - points.get(i).y) * 580f - button.getHeight() / 2f;
            button.setPosition(btnX, btnY);
            if (selected == i) {
                // Centres the arrow horizontally over the button and places its base at the button
                // centre plus half a tile, which is the button's top edge.
                animateArrow(btnX + button.getWidth() / 2f - arrowButton.getWidth() / 2f, btnY + tileSize / 2f);
            }
        }
    }

    public final void build(String bgName, Skin skin, TextureAtlas atlas, StageMapListener stageMapListener, List<Vector2> stagePoints, int mapIndex) {
        stageButtons.clear();
        points = stagePoints;
        int completed = GameSetting.getInstance().getCompletedCount(mapIndex);
        completedCount = completed;
        int lastStage = GameSetting.getInstance().getTerrainLastStage(mapIndex);
        selected = lastStage;
        // The last point is the finish marker. A saved last stage at or beyond it falls back to 0;
        // with 5 points and a saved value of 4, stage 0 is selected.
        if (lastStage >= points.size() - 1) {
            selected = 0;
        }
        listener = stageMapListener;
        background = AssetChecker.createImage(atlas.findRegion(bgName));
        arrowButton = new ArrowButton(AssetChecker.createImage(atlas.findRegion("arrow2")), AssetChecker.createImage(atlas.findRegion("arrow")));
        stageImages.clear();
        // One overlay is created per segment, which is one fewer than the number of points, named
        // from the map index and the segment index.
        for (int i = 0; i < stagePoints.size() - 1; ++i) {
            Image tileImage = AssetChecker.createImage(atlas.findRegion("terrainstage" + mapIndex + "-" + i));
            stageImages.add(tileImage);
        }
        // resizeActors runs only after the background, the arrow and the overlays exist.
        resizeActors();
        arrowButton.addListener(new OptionBarListener(this));
        // Removes every child from an earlier build before the new actors are added.
        clear();
        addActor(background);
        for (int i = 0; i < stageImages.size(); ++i) {
            addActor(stageImages.get(i));
            stageImages.get(i).setVisible(true);
            // Segments below completedCount get a blue tint; the rest get a faint grey.
            if (i < completedCount) {
                stageImages.get(i).setColor(Color.BLUE.r, Color.BLUE.g / 2f, Color.BLUE.b, 0.8f);
            } else {
                stageImages.get(i).setColor(Color.GRAY.r, Color.GRAY.g, Color.GRAY.b, 0.4f);
            }
        }
        Color stageColor = Color.WHITE;
        for (int i = 0; i < stagePoints.size(); ++i) {
            String text;
            String styleName;
            Color stageState;
            // With 5 points and completedCount 2: stages 0 and 1 are completed, stage 2 is shown
            // as the next stage when it has no result time, stage 3 is locked and stage 4 is the
            // finish.
            if (i == stagePoints.size() - 1) {
                stageState = Color.RED;
                text = "";
                styleName = "stage-finish";
            } else if (i > completedCount) {
                stageState = Color.RED;
                text = "";
                styleName = "stage-lock";
            } else if (i == completedCount && GameSetting.getInstance().getTerrainResultTime(mapIndex, i) <= 0) {
                stageState = Color.WHITE;
                text = String.valueOf(i + 1);
                styleName = "stage-select";
            } else {
                stageState = Color.BLUE;
                text = String.valueOf(i + 1);
                styleName = "stage-completed";
            }
            Color buttonColor = stageState.cpy();
            buttonColor.a = 0.4f;
            ButtonActor stageButton = new ButtonActor(text,
                    1.5f, new Image(skin, styleName),
                    new Image(skin, "stage-select-pressed"),
                    buttonColor);
            // Disabled buttons get no listener; each enabled button gets one that carries its
            // stage and map index.
            if (i > completedCount || i == stagePoints.size() - 1) {
                stageButton.setDisabled(true);
            } else {
                stageButton.addListener(new OptionButtonListener(this, stageButton, i, mapIndex));
            }
            stageButton.setSize(tileSize, tileSize);
            float btnX = points.get(i).x * 1240f - stageButton.getWidth() / 2f;
            float btnY = (1f - points.get(i).y) * 580f - stageButton.getHeight() / 2f;
            stageButton.setPosition(btnX, btnY);
            stageButtons.add(stageButton);
            addActor(stageButton);
            if (selected == i) {
                float centerX = stageButton.getX() + stageButton.getWidth() / 2f;
                float centerY = stageButton.getY() + stageButton.getHeight() / 2f;
                updateLabels(mapIndex, selected);
                animateArrow(btnX + stageButton.getWidth() / 2f - arrowButton.getWidth() / 2f, btnY + tileSize / 2f);
            }
        }
        // The arrow is added last so it is drawn above the stage buttons.
        addActor(arrowButton);
    }

    public final int getSelected() {
        return selected;
    }

    public interface StageMapListener {
    }

    /**
     * Draws one of two images, the pressed one while pressed and the normal one otherwise, copying
     * this button's position, size, origin, scale and rotation each frame. The scale actions from
     * animateArrow therefore reach whichever image is shown.
     */
    final class ArrowButton extends Button {
        private Image normal;
        private Image pressed;

        public ArrowButton(Image normalImage, Image pressedImage) {
            super();
            normal = normalImage;
            pressed = pressedImage;
        }

        @Override
        public final void draw(Batch batch, float alpha) {
            if (isPressed() && pressed != null) {
                pressed.setPosition(getX(), getY());
                pressed.setSize(getWidth(), getHeight());
                pressed.setOrigin(getOriginX(), getOriginY());
                pressed.setScale(getScaleX(), getScaleY());
                pressed.setRotation(getRotation());
                pressed.draw(batch, alpha);
                return;
            }
            normal.setPosition(getX(), getY());
            normal.setSize(getWidth(), getHeight());
            normal.setOrigin(getOriginX(), getOriginY());
            normal.setScale(getScaleX(), getScaleY());
            normal.setRotation(getRotation());
            normal.draw(batch, alpha);
        }
    }
}
