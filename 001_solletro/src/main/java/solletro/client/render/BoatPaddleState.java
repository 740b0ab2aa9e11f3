/*
 * Lets an object store and return a solved paddle render frame.
 */
package solletro.client.render;

public interface BoatPaddleState {
    BoatPaddleAnimation.Frame solletro$paddles();

    void solletro$setPaddles(BoatPaddleAnimation.Frame frame);
}
