package app.board.recognition;

/**
 * Base of the keypoint models; it holds no shared state.
 */
public abstract class PoseModelBase {
}
