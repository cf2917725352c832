// Stand-in for the cocos2d-x engine's activity, which draws the game with OpenGL and native
// code: here the game's screen is one solid colour.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout gameView = new FrameLayout(this);
        gameView.setBackgroundColor(Color.rgb(250, 200, 220));
        setContentView(gameView);
    }
}
