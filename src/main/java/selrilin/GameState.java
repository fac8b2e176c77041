/*
 * Plain mutable record of game values such as speed, distance, track position, fuel, score and
 * damage, with preset starting values; the constructor clears stageFinished and sets rank to 50.
 */
package selrilin;

public class GameState {

  long previousSpeedAccum;
  long previousDistanceTravelled;
  long previousTrackPosition;

  long speedAccum = 0;
  long distanceTravelled = 0;
  long speed = 0;

  long lateralSpeed = 0;
  long trackPosition = 50000;

  long nextSpawnTime;

  long coinCount = 0;
  long score = 0;
  int level = 0;
  int carType = 1;

  long fuel = 400000;
  long targetSpeed;
  int damage = 0;
  int shieldLevel = 0;

  long lastEventTime = 0;
  int speedLevel = 0;
  int difficulty;
  int rank;

  boolean active;

  boolean stageFinished = false;
  boolean swerved = false;

  public GameState() {
    stageFinished = false;
    rank = 50;
  }
}
