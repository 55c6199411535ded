package com.jfoenix.animation;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * Listener registered for a node's animation; forwards every change to the animation manager together with the node.
 */
final class JFXAnimationManagerLambda1 implements ChangeListener<String> {
    private final Node node;

    private JFXAnimationManagerLambda1(Node node) {
        this.node = node;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        JFXAnimationManager.onNodeAnimationChanged(node, observable, oldValue, newValue);
    }

    /**
     * Each call creates a new listener, so removing it later needs the returned instance to be
     * kept.
     */
    public static ChangeListener<String> lambdaFactory$(Node node) {
        return new JFXAnimationManagerLambda1(node);
    }
}
