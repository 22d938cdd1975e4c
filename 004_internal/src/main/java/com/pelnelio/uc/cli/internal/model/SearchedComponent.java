/*
 * Wraps a component found by a search together with the metadata that matched it and a display id.
 * Equality and hashing use only the component id and the metadata.
 */
package com.pelnelio.uc.cli.internal.model;

import com.google.common.base.Strings;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.uc.cli.internal.filter.SearchableComponent;

import java.util.List;
import java.util.Objects;

public class SearchedComponent
{
  private final IUcComponent component;
  private final List<String> metadata;
  private final String dispId;

  public SearchedComponent(final SearchableComponent comp, final List<String> meta)
  {
    this.component = comp.component();
    this.metadata = meta;
    // For example, id "foo" with extId "bar" gives "foo from bar"; a null or empty extId gives
    // "foo".
    this.dispId = Strings.isNullOrEmpty(comp.extId()) ? comp.id() : comp.id() + " from " + comp.extId();
  }

  public String displayableId()
  {
    return dispId;
  }

  public IUcComponent component()
  {
    return component;
  }

  public List<String> metadata()
  {
    return metadata;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    
    if (!(o instanceof SearchedComponent))
    {
      return false;
    }

    SearchedComponent other = (SearchedComponent)o;
    // The display id is not compared, so results that differ only in extId are equal.
    if (Objects.equals(component.id(), other.component.id())
        && Objects.equals(metadata, other.metadata))
    {
      return true;
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    // This hashes the same fields that equals compares, so equal objects share a hash.
    return Objects.hash(component.id(), metadata);
  }

  @Override
  public String toString()
  {
    // This uses the component's own displayableId, not the dispId built in the constructor.
    return component.displayableId() + metadata;
  }
}
