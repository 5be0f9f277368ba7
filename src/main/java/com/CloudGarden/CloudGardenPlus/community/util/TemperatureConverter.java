package com.CloudGarden.CloudGardenPlus.community.util;

/** Units shown for the sensor and heater values. */
public class TemperatureConverter {

    /** Rounded to one decimal, so 23 gives 73.4, as the °F pickers list it ("#.0", 1.8 apart). */
    public float toFahrenheit(float celsius) {
        return Math.round((celsius * 9 / 5 + 32) * 10) / 10f;
    }

    /**
     * Rounded to a whole degree, as the heater takes it: each °F in the pickers is a whole °C (73.4
     * gives 23, where float arithmetic alone gives 22.99998).
     */
    public float toCelsius(float fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9);
    }

    /** Lux as klux, rounded to one decimal. */
    public float toLux(int lux) {
        return Math.round(lux / 100f) / 10f;
    }
}
