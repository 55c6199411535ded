/*
 * Counts how many registered transitions have finished and sets a boolean property to true once
 * that count reaches 20. addTransistion hooks each transition's finish event to a shared counter,
 * which is incremented under the instance lock.
 */
package ch.dalravio.lightcockpit.ui.helper;

import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class TransistionsDoneHelper {

  private int numberOfFinishedAnimations = 0;

  private final BooleanProperty transitionsFinished = new SimpleBooleanProperty();

  public boolean isTransitionFinished() {
    return transitionsFinished.get();
  }

  public void setTransitionFinished(boolean value) {
    this.transitionsFinished.set(value);
  }

  public BooleanProperty transitionFinishedProperty() {
    return transitionsFinished;
  }

  public void addTransistion(Transition t) {
    // Setting onFinished replaces any handler the transition already had.
    t.onFinishedProperty().set(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        incrementFinishedTransitionCounter();
      }
    });
  }

  private void incrementFinishedTransitionCounter() {
    synchronized (this) {
      numberOfFinishedAnimations++;
      // Because this is an equality check and the counter is never reset, the flag is set only by
      // the twentieth finish, not by any later ones.
      if (numberOfFinishedAnimations == 20) {
        transitionsFinished.setValue(true);
      }
    }
  }

}
