package com.ixrador.kidssngoffln;

/**
 * How the player plays its items.
 */
public enum PlayerType { STREAM }
