/* Stand-in for the game's native cocos2d-x library (libcocos2dcpp.so): empty, so that
   System.loadLibrary("cocos2dcpp") finds a library built for this machine. */
