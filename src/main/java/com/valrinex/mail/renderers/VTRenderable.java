package com.valrinex.mail.renderers;

import com.valrinex.mail.renderer.Renderable;

import java.util.Map;

/**
 * Adds per-notification variables that createContext copies into the Velocity context, replacing
 * same-named defaults.
 */
public interface VTRenderable extends Renderable {

    /**
     * @return null or template variables
     */
    Map<String, Object> getTemplateVariables();
}
