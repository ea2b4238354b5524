package com.tortavo.molconstr.render;

/**
 * Drawers implement this: init once a GL context exists, then render each frame.
 */
interface Renderer {
    void init();
    void render();
}
