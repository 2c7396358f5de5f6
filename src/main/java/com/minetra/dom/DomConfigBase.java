/*
 * Base DOM configuration that adds three boolean parameters to the ParseConfig defaults and keeps
 * a settings bitmask, a schema location and the owning DOM implementation.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;

public abstract class DomConfigBase extends ParseConfig {

  public static final String IGNORE_UNKNOWN_CHARACTER_DENORMALIZATIONS =
      "ignore-unknown-character-denormalizations";

  public static final String MINETRA_RAW_ATTRIBUTES = "minetra-raw-attributes";

  public static final String MINETRA_INSERT_XMLBASE = "minetra-insert-xmlbase";

  /**
   * Returns the builder unbuilt, so a subclass can add its own entries before building the map.
   */
  static ImmutableMap.Builder<String, ParameterDefinition> buildDefaultParameters() {
    ImmutableMap.Builder<String, ParameterDefinition> map = newBuilder();

    addBooleanParameter(map, IGNORE_UNKNOWN_CHARACTER_DENORMALIZATIONS, true, false, 0, false);
    addBooleanParameter(map, MINETRA_RAW_ATTRIBUTES, false, true, 0, false);
    addBooleanParameter(map, MINETRA_INSERT_XMLBASE, false, true, 0, false);

    return map;
  }

  private int configurationSettings;
  private String schemaLocation;
  private final MinetraDomImplementation domImplementation;

  public DomConfigBase(MinetraDomImplementation domImplementation) {
    // This runs before domImplementation is assigned, so an override of setConfigurationSettings
    // must not read that field.
    setConfigurationSettings(toSettings(defaultSettings()));
    this.domImplementation = domImplementation;
  }

  @Override
  public DomCatalog getCoreFactory() {
    // A configuration made without an implementation gives a null catalog instead of throwing.
    if (domImplementation != null) {
      return this.domImplementation.getCatalog();
    }

    return null;
  }

  // Getters and Setters

  @Override
  public int getConfigurationSettings() {
    return configurationSettings;
  }

  @Override
  public void setConfigurationSettings(int configurationSettings) {
    this.configurationSettings = configurationSettings;
  }

  @Override
  public void setSchemaLocation(String schemaLocation) {
    this.schemaLocation = schemaLocation;
  }

  @Override
  public String getSchemaLocation() {
    return schemaLocation;
  }

  @Override
  public String getSchemaIdsInternal() {
    // Returns null at this level; subclasses that know schema ids override it.
    return null;
  }
}
