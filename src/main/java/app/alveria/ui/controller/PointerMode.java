package app.alveria.ui.controller;

/** How many fingers are down, and what the fingers are doing. */
public enum PointerMode { ONE, UNDECIDED, PINCH, SCROLL, LIFTED }
