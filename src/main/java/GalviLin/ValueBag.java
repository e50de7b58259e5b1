/*
 * Stores values under keys normalized by NameNormalizer, with a public load status that decides
 * whether a miss is reported as null or as an empty list.
 */
package GalviLin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class ValueBag
{
  private String name;
  private Hashtable map;
  public Metadata.LoadState status;
  
  public ValueBag(String n)
  {
    name = n;
    map = new Hashtable();
    status = Metadata.LoadState.Empty;
  }
  

  public void put(String k, Object v)
  {
    // Keys are normalized in put, getValues and remove, so spellings that normalize alike share
    // one entry and a later put replaces the earlier value.
    String normalKey = NameNormalizer.normalize(k);
    if (map.containsKey(normalKey)) {
      map.remove(normalKey);
      map.put(normalKey, v);
    } else {
      map.put(normalKey, v);
    }
  }
  
  public List<Object> getValues(String key) {
    List<Object> ret = new ArrayList();
    if (key == null) {
      Enumeration ks = map.keys();
      while (ks.hasMoreElements()) {
        ret.add(map.get(ks.nextElement()));
      }
    } else {
      String normalKey = NameNormalizer.normalize(key);
      if (map.containsKey(normalKey))
        ret.add(map.get(normalKey));
    }
    // Unless status is Full, a request for all values, or for a key with no entry, returns null;
    // with Full, a miss returns an empty list.
    if ((key == null) && (status != Metadata.LoadState.Full)) {
      return null;
    }
    if ((ret.size() == 0) && (status != Metadata.LoadState.Full)) {
      return null;
    }
    return ret;
  }
  
  public void remove(String key) {
    if (key == null) {
      map = new Hashtable();
      status = Metadata.LoadState.Empty;
    } else {
      String normalKey = NameNormalizer.normalize(key);
      // The key is removed from a copy that then replaces map, leaving the old table object
      // unchanged, and status becomes Partial even when the key was absent.
      Hashtable tmp = (Hashtable)map.clone();
      tmp.remove(normalKey);
      map = tmp;
      status = Metadata.LoadState.Partial;
    }
  }
}
