package com.lantavio.webcardio.plotting;

/**
 * Listens to the theme switch: dark or light plot background.
 */
public class ThemeSwitchListener extends InvertColorsCheckedListener {

    public ThemeSwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
