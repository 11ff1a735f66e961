package com.Video.instagram.b;

/**
 * Base of the application settings classes
 */
public class BaseSettings {
}
