/*
 * Holds one feature name and rate read from JSON keys of the same names. featureRate is a
 * primitive double, so a missing key leaves it 0.0, while featureName stays null.
 */
package com.zenrodor.java.f.e.f.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FeatureUsage {
    @JsonProperty("featureName")
    private String featureName;
    @JsonProperty("featureRate")
    private double featureRate;

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public double getFeatureRate() {
        return featureRate;
    }

    public void setFeatureRate(double featureRate) {
        this.featureRate = featureRate;
    }
}
