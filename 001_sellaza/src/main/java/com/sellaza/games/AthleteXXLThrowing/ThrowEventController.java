package com.sellaza.games.AthleteXXLThrowing;

/**
 * Follows the look of the player being set up. A new look is put on the game's athlete once,
 * when it changes, so a look set by the key handlers in between is kept.
 */
public class ThrowEventController {
  private ThrowingGame owner;
  private int currentOrder;

  public ThrowEventController(ThrowingGame owner) {
    this.owner = owner;
  }

  // order is a row of eventParams
  public void setCurrentOrder(int order) {
    if (order != currentOrder) {
      currentOrder = order;
      owner.athlete.setOffsets(ThrowingGame.eventParams[order]);
    }
  }
}
