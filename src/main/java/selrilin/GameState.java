package selrilin;

public class GameState {

  long mGameTime;
  long mFrameTime;
  long mLastFrameTime;

  long mSpeedAccum = 0;
  long mDistTraveled = 0;
  long mTimeLeft = 0;

  long mScoreAccum = 0;
  long mScoreLimit = 50000;

  long mNextCarDistance;

  long mCoins = 0;
  long mBonus = 0;
  int mLevel = 0;
  int mLives = 1;

  long mNextLevelDistance = 400000;
  long mFuelAmount;
  int mDamage = 0;
  int mShield = 0;

  long mEventTime = 0;
  int mLevelSpeed = 0;
  int mInitialLevelSpeed;
  int mMaxSpeed;

  boolean mPaused;

  boolean mGameOver = false;
  boolean mSoundOn = false;

  public GameState() {
    mGameOver = false;
    mMaxSpeed = 50;
  }
}
