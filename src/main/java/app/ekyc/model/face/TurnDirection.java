package app.ekyc.model.face;

/**
 * The pose the advanced portrait asks for.
 */
public enum TurnDirection {
    TURN_LEFT, TURN_RIGHT, STRAIGHT
}
