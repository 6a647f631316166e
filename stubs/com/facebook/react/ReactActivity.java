// Stand-in for React Native (the host that loads AppPackage): plain Java, no native bridge or JS engine.
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
}
