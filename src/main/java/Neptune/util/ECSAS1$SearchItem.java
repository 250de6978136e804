package Neptune.util;

/**
 * Holds a material name and thickness together with a region index.
 */
class SearchItem{
    String material;
    double thickness;
    int region;
}
