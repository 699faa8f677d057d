/*
 * Lists the five playback controls: play, pause, stop, next and last.
 */
package com.calberio.nassdk.media.player;

/**
 *
 * 这是音乐接口类，定义了一些基本的操作
 */
public interface IMusic {
    void play();
    void pause();
    void stop();
    void next();
    void last();
}
