package com.reactnativenavigation;

import androidx.appcompat.app.AppCompatActivity;

/**
 * STAND-IN for react-native-navigation's NavigationActivity, the navigation host that needs its
 * whole library and a running JavaScript engine. Here it is a plain AppCompatActivity: MainActivity
 * calls nothing more of it.
 */
public class NavigationActivity extends AppCompatActivity {
}
