/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: the delegate is only recorded in BaseOptions.
 */
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
