package net.landezo.app;

import android.annotation.SuppressLint;

import com.facebook.react.ReactActivity;

// base activity hosting the React Native screens
@SuppressLint("Registered")
public class AppReactPackage extends ReactActivity {
}
