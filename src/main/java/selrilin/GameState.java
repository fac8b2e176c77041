package selrilin;

public class GameState {

  long gameTime;
  long frameTime;
  long lastFrameTime;

  long speedAccum = 0;
  long distanceTravelled = 0;
  long timeLeft = 0;

  long scoreAccum = 0;
  long scoreLimit = 50000;

  long nextSpawnTime;

  long coinCount = 0;
  long bonusCount = 0;
  int level = 0;
  int lives = 1;

  long nextLevelDistance = 400000;
  long fuelAmount;
  int damage = 0;
  int shieldLevel = 0;

  long lastEventTime = 0;
  int speedLevel = 0;
  int difficulty;
  int maxSpeed;

  boolean paused;

  boolean gameOver = false;
  boolean muted = false;

  public GameState() {
    gameOver = false;
    maxSpeed = 50;
  }
}
