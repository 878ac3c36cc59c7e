/*
 * A horizontal carousel of pages. Page i sits at i × pageWidth inside one inner group, and that
 * group is shifted each frame so the page at the current offset is centred in the view. While the
 * gesture detector reports panning, act snaps the target to the page nearest the offset. Otherwise
 * act moves the offset toward the target at a fixed speed and tells the listener the 0-based page
 * index once the offset arrives. onMoveStart and scrollPrevious step the target by one page,
 * setPage jumps directly, and resize lays the pages out again and keeps the same page. Every
 * frame, each page is scaled by its distance from the centre.
 */
package app.menu;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.branora.resource.ScalableWidget;

public final class CarouselMenu extends Group {
    PageListener listener;
    Group pages;
    Actor pressed;
    private ActorGestureListener gestureListener;
    /**
     * settled becomes true once the listener has been told about the page at rest. While locked is
     * true, reaching the target neither settles nor reports; the report comes on the first frame
     * after locked is cleared.
     */
    boolean settled = true, locked = false;
    /**
     * Scroll position in the same units as pageWidth: page i is centred when offset equals i ×
     * pageWidth.
     */
    float offset = 0;
    /**
     * Sign of the last requested move (+1 or -1). act uses it to snap the offset onto the target
     * when the offset ends up on the other side.
     */
    private int direction = 0;
    /**
     * scrollSpeed is in units per second; it is multiplied by the frame delta in act.
     */
    private float viewWidth, viewHeight, target = 0, scrollSpeed = 2000;
    float pageWidth, overscroll = 200;
    /**
     * When true, pages shrunk to the minimum scale of 0.3 are hidden.
     */
    public boolean hideFaded = false;

    public CarouselMenu(float viewWidth, float viewHeight, float pageWidth) {
        Rectangle scissor = new Rectangle();

        initializeCarouselLayout(viewWidth, viewHeight, pageWidth, scissor);


    }

    /**
     * All pages live in the pages group, and act moves that group as a whole. The gesture listener
     * is attached to the carousel itself, so act can query its detector.
     */
    private void initializeCarouselLayout(float viewWidth, float viewHeight, float pageWidth, Rectangle scissor) {
        this.viewWidth = viewWidth;
        this.pageWidth = pageWidth;
        this.viewHeight = viewHeight;
        this.setSize(viewWidth, viewHeight);
        this.pages = new Group();
        this.pages.setZIndex(1);
        addActor(this.pages);
        this.gestureListener = new ScrollGestureListener(this);
        this.addListener(this.gestureListener);
    }

    /**
     * Returns the 1-based index of the page nearest the offset, clamped to the page count. With
     * pageWidth 400 and offset 620: round(1.55) + 1 = 3. With no pages, the first check returns 0.
     */
    private int currentPageIndex() {
        int res = Math.round(offset / pageWidth) + 1;
        if (res > pages.getChildren().size) return pages.getChildren().size;
        else if (res < 1) return 1;
        return res;
    }

    /** A touch stops the settled state; the target page stays, so the release reports it again. */
    static void stopScrolling(CarouselMenu menu) {
        menu.settled = false;
    }

    /**
     * Steps the target one page right and starts the animation. It does nothing when the target is
     * already at the last page: with 3 pages and width 400, that is a target of 800 or more. The
     * listener is notified before the target changes.
     */
    public final void onMoveStart() {
        if (target >= (pageCount() - 1) * pageWidth) return;

        settled = false;

        if (listener != null) listener.onMoveStart();

        target += pageWidth;
        direction = 1;
    }

    @Override
    public final void act(float delta) {
        super.act(delta);


        // With viewWidth 1000, pageWidth 400 and offset 400, the group x is -400 + 500 - 200 =
        // -100. Page 1, at local x 400, then spans 300..700 and is centred.
        pages.setX((-offset) + viewWidth / 2 - pageWidth / 2);


        // While panning, only the target and direction are updated here; the snap animation runs
        // once panning stops.
        if (gestureListener.getGestureDetector().isPanning()) {
            int index = currentPageIndex() - 1;
            if (index < 0) index = 0;
            if (index > pageCount() - 1) index = pageCount() - 1;

            target = index * pageWidth;

            // An offset equal to the target also gives -1.
            if (offset < target) direction = 1;
            else direction = -1;

        } else {

            // settled guards the report, so onPageSelected fires once per move even though this
            // branch runs on every frame at rest.
            if (!locked && offset == target) {
                if (!settled) {
                    settled = true;

                    if (listener != null) listener.onPageSelected(Math.round(offset / pageWidth));
                }
            }

            else if (offset < target) {
                // A direction pointing away from the target means the last step overshot it, so
                // the offset snaps onto the target instead of animating back.
                if (direction == -1) {
                    offset = target;
                    currentPageIndex();
                }
                else offset += scrollSpeed * delta;
            } else if (offset > target) {
                if (direction == 1) {
                    offset = target;
                    currentPageIndex();
                }
                else offset -= scrollSpeed * delta;
            }
        }
        // scale = 1 − |i × pageWidth − offset| / pageWidth, clamped to [0.3, 1]. With pageWidth
        // 400 and offset 100: page 0 gets 0.75, and page 1 gets 1 − 300/400 = 0.25, raised to 0.3.
        for (int i = 0; i < pages.getChildren().size; i++) {
            Actor page = pages.getChildren().get(i);

            float scale;
            if (Math.abs(pageWidth * i - offset) > pageWidth) scale = .3f;
            else scale = 1 - Math.abs(pageWidth * i - offset) / pageWidth;

            if (scale < 0.3f) scale = .3f;
            else if (scale > 1) scale = 1;

            if(hideFaded){
                if(scale<=.3f) page.setVisible(false);
                else page.setVisible(true);
            }
            if (page instanceof StageButton) {
                StageButton temp = (StageButton) page;
                // Layout is redone only when the scale changed, so pages at rest cost nothing per
                // frame.
                if (scale != temp.scale) {
                    temp.scale = scale;
                    // The image is a 780×440 base size scaled and centred in the button box. With
                    // width 800, height 600 and scale 0.5, the image is 390×220 at (205, 190).
                    temp.image.setX((temp.width-temp.scale*780.0F)/2);
                    temp.image.setY((temp.height-temp.scale*440.0F)/2);
                    temp.image.setSize(temp.scale * 780.0F, temp.scale * 440.0F);

                    for (int i1 = 0; i1 < temp.label.getChildren().size; i1++) {
                        Actor child = temp.label.getChildren().get(i1);
                        if (child instanceof ScalableWidget) {
                            ScalableWidget widget = (ScalableWidget) child;

                            //Stores original bounds of widget
                            float originalWidth = child.getWidth();
                            float originalHeight = child.getHeight();
                            float originalCenterX = child.getX() + originalWidth / 2;
                            float originalCenterY = child.getY() + originalHeight / 2;

                            // The size is read again after setScale, so the new position keeps
                            // each widget's centre fixed while it grows or shrinks.
                            widget.setScale(scale);

                            //To set new bounds based on scale
                            child.setPosition(
                                    originalCenterX - child.getWidth() / 2,
                                    originalCenterY - child.getHeight() / 2);
                        }
                    }


                    // The label is invalidated so its preferred size reflects the rescaled
                    // widgets; it is then hidden whenever that size exceeds the scaled image.
                    temp.label.invalidate();

                    if (temp.label.getPrefWidth() > temp.image.getWidth() || temp.label.getPrefHeight() > temp.image.getHeight())
                        temp.label.setVisible(false);
                    else temp.label.setVisible(true);
                }
            } else if (page instanceof LockedStageButton) {
                LockedStageButton temp = (LockedStageButton) page;
                if (scale != temp.scale) {
                    temp.scale = scale;
                    temp.image.setX((temp.width - temp.scale * 900.0F) / 2);
                    temp.image.setY((temp.height - temp.scale * 540.0F) / 2);
                    temp.image.setSize(temp.scale * 900.0F, temp.scale * 540.0F);

                    for (int i1 = 0; i1 < temp.label.getChildren().size; i1++) {
                        Actor child = temp.label.getChildren().get(i1);
                        if (child instanceof ScalableWidget) {
                            ScalableWidget widget = (ScalableWidget) child;

                            //Stores original bounds of widget
                            float originalWidth = child.getWidth();
                            float originalHeight = child.getHeight();
                            float originalCenterX = child.getX() + originalWidth / 2;
                            float originalCenterY = child.getY() + originalHeight / 2;

                            widget.setScale(scale);

                            //To set new bounds based on scale
                            child.setPosition(
                                    originalCenterX - child.getWidth() / 2,
                                    originalCenterY - child.getHeight() / 2);
                        }
                    }


                    temp.label.invalidate();

                    if (temp.label.getPrefWidth() > temp.image.getWidth() || temp.label.getPrefHeight() > temp.image.getHeight())
                        temp.label.setVisible(false);
                    else temp.label.setVisible(true);
                }
            }
        }
    }

    /**
     * Mirror of onMoveStart: steps one page left, and does nothing when the target is already at 0
     * or below.
     */
    public final void scrollPrevious() {
        if (target <= 0) return;

        settled = false;
        if (listener != null) listener.onMoveStart();

        target -= pageWidth;
        direction = -1;
    }

    /**
     * Jumps with no animation; an out-of-range index is ignored. settled is set to true so act
     * will not report the same page again, and the listener hears the new index at once.
     */
    public final void setPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageCount()) return;

        offset = target = pageIndex * pageWidth;
        settled = true;

        if (listener != null) listener.onPageSelected(Math.round(offset / pageWidth));

        currentPageIndex();
    }

    public final void addPage(Group content) {
        // Placing the new page at count × pageWidth keeps page i at i × pageWidth, the layout that
        // offset, scaling and currentPageIndex all assume; pages therefore appear in the order
        // they are added.
        content.setX(pages.getChildren().size * pageWidth);
        content.setY(0);
        pages.addActor(content);
    }

    /**
     * Resets the pressed actor's scale and cancels touch focus on every listener except the
     * carousel's gesture listener. Any exception from these calls is ignored, and pressed is
     * cleared either way.
     */
    final void releasePressed() {
        if (pressed == null) return;

        try {
            pressed.setScale(1);
            this.getStage().cancelTouchFocusExcept(gestureListener, this);
        } catch (Exception e) {
        }
        pressed = null;
    }

    private int pageCount() {
        return pages.getChildren().size;
    }

    public final int getPageCount() {
        return pageCount();
    }

    public final void resize(float width, float height, float pageWidth) {
        // The index is taken with the old page width before it is replaced. With old width 400 and
        // offset 800 the index is 2; with a new width of 300, setPage(2) moves the offset to 600.
        int index = Math.round(offset / this.pageWidth);
        this.viewWidth = width;
        this.pageWidth = pageWidth;
        this.viewHeight = height;
        this.setSize(viewWidth, viewHeight);

        for (int i1 = 0; i1 < pages.getChildren().size; i1++) {
            Actor page = pages.getChildren().get(i1);
            page.setX(i1 * this.pageWidth);
            page.setY(0);

            if (page instanceof StageButton) {
                StageButton temp = (StageButton) page;
                // The button box takes the new page width and view height, the image is re-centred
                // at its current scale, and the label is anchored at the box centre.
                temp.width=pageWidth;
                temp.height=viewHeight;
                temp.image.setSize(temp.scale*780.0F, temp.scale*440.0F);
                temp.image.setX((temp.width-temp.scale*780.0F)/2);
                temp.image.setY((temp.height-temp.scale*440.0F)/2);
                temp.label.setX(temp.width/2);
                temp.label.setY(temp.height/2);

                if (temp.label.getPrefWidth() > temp.image.getWidth() || temp.label.getPrefHeight() > temp.image.getHeight())
                    temp.label.setVisible(false);
                else temp.label.setVisible(true);
            } else if (page instanceof LockedStageButton) {
                LockedStageButton temp = (LockedStageButton) page;
                temp.width=pageWidth;
                temp.height=viewHeight;
                temp.image.setSize(temp.scale*900.0F, temp.scale*540.0F);
                temp.image.setX((temp.width-temp.scale*900.0F)/2);
                temp.image.setY((temp.height-temp.scale*540.0F)/2);
                temp.label.setX(temp.width/2);
                temp.label.setY(temp.height/2);

                if (temp.label.getPrefWidth() > temp.image.getWidth() || temp.label.getPrefHeight() > temp.image.getHeight())
                    temp.label.setVisible(false);
                else temp.label.setVisible(true);
            }
        }
        // Restores the same page at the new spacing; this also notifies the listener.
        setPage(index);
    }

    public final float getViewHeight() {
        return viewHeight;
    }

    public final void setListener(PageListener listener) {
        this.listener = listener;
    }

    public final float getPageWidth() {
        return pageWidth;
    }

    /**
     * onMoveStart is called before a one-page step begins; onPageSelected receives the 0-based
     * index of the page the carousel came to rest on.
     */
    public interface PageListener {
        void onMoveStart();

        void onPageSelected(int index);
    }
}
