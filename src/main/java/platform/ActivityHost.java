package platform;

/** The platform host of the game (MainActivity on Android; none on the desktop). */
public interface ActivityHost {
}
