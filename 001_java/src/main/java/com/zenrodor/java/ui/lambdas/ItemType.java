/*
 * Categories an item can be filtered by; NONE is the default in FilterOptions.
 */
package com.zenrodor.java.ui.lambdas;

public enum ItemType {

  NONE,
  FOLDER,
  FILE,
  MEDIA,
  PHOTO,
  VIDEO,
  TEXT,
  AUDIO,
  PDF,
  WEB,
  OFFICE,
  WORD,
  EXCEL,
  POWERPOINT
}
