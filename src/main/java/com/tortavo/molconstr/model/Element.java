/*
 * Holds a chemical element's name, radius, maximum valence, mass and display colour in final
 * fields. The colour arrives packed in an int and is unpacked once into a Color3f, which renderers
 * read directly.
 */
package com.tortavo.molconstr.model;

import java.io.Serializable;

import javax.vecmath.Color3f;

/**
 * Chemical element with its display and physical properties
 */
public class Element implements Serializable {
  private final String name;
  private final float radius;
  private final Color3f color;
  private final int maxValence;
  private final float mass;

  Element(String name, float radius, int color, int maxValence, float mass) {
    this.name = name;
    this.radius = radius;
    // Bits 16–23 are red, 8–15 green and 0–7 blue, each scaled to 0..1, and the top byte is
    // ignored; for example 0xFF8000 gives (1.0, about 0.502, 0.0).
    float r = ((color >> 16) & 0xFF) / 255f;
    float g = ((color >> 8) & 0xFF) / 255f;
    float b = ((color) & 0xFF) / 255f;
    this.color = new Color3f(r, g, b);
    this.maxValence = maxValence;
    this.mass = mass;
  }

  int getMaxValence() {
    return maxValence;
  }

  float getRadius() {
    return radius;
  }

  public Color3f getColor() {
    return color;
  }

  public String getName() {
    return name;
  }

  float getMass() {
    return mass;
  }
}
