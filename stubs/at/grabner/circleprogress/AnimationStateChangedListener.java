/*
 * Small replacement for the CircleProgressView library (not served by the registries here),
 * written from this app's calls alone: only the members MainActivity uses.
 */
package at.grabner.circleprogress;

public interface AnimationStateChangedListener {
    void onAnimationStateChanged(AnimationState animationState);
}
