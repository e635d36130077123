/*
 * Holds a list of entities and shows it through an int array that maps each visible row to a
 * position in the underlying storage, so that filtering and sorting never move the stored
 * elements. Every mutator changes storage through the superclass and then calls reallocateIndexes,
 * which rebuilds the mapping in storage order from the filter maps. Because of that rebuild, any
 * earlier sort is lost until sort or sortByColumn runs again. sortByColumn sets the shared sort
 * state (distance, column, direction, numeric mode) and then sort merge-sorts the mapping with
 * compare. The row-based accessors use visible rows, while count, contains and remove(Object) see
 * all stored entries.
 */
package spark.client.core;

import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import spark.common.core.Utilities;

public final class EntityListModel extends ArrayList<Entity> {
private static final long serialVersionUID = 1L;
/**
 * Matches any run from '<' to the next '>', so markup is dropped before text is compared or
 * filtered.
 */
private static final Pattern REMOVE_TAGS = Pattern.compile("<[^>]*>");
/**
 * Non-greedy, so each '&' only removes up to the nearest ';'.
 */
private static final Pattern REMOVE_AMPERSAND = Pattern.compile("&.*?;");
/**
 * Set by sortByColumn whenever it is given coordinates; compare then orders by each entity's
 * distance field before the column.
 */
public boolean sortByDistance = false;
/**
 * When true, groups are the first sort key, ahead of distance and column.
 */
public boolean sortByGroup = false;
public int sortByGroupType = Attribute.Type.TEXT;
/**
 * Decided again on every sortByColumn call from the schema type of the sort column; it is only
 * used for values that are not both Numbers or both Dates.
 */
boolean numericSort = false;
public boolean sortAscending = true;
public boolean sortable = true;
public String sortColumn = null;
/**
 * Visible row to storage position; its length is what size() reports. It starts empty, so get
 * returns null until the first reallocateIndexes.
 */
int[] indexes = new int[0];
/**
 * Key is a column name, where a trailing "~" turns it into a hide filter; the value's trimmed
 * toString is the filter text. Changes take effect only on the next reallocateIndexes.
 */
final HashMap<String,Object> filters = new HashMap<String,Object>(1,1f);
/**
 * Values are read with Boolean.parseBoolean, so a missing key or any text other than "true" means
 * the match ignores case.
 */
final HashMap<String,String> filtersMatchCase = new HashMap<String,String>(1,1f);
/**
 * Captured once when the list is built and used only for parsing group names; filtering reads the
 * date format from Content each time.
 */
DateFormat internalDateFormat = Content.getInstance().internalDateFormat;
DateFormat internalTimeFormat = Content.getInstance().internalTimeFormat;
DateFormat internalTimestampFormat = Content.getInstance().internalTimestampFormat;

public EntityListModel() {
    super();
    // Field initializers have already run here, so reallocateIndexes sees the empty filter map and
    // builds an empty mapping.
    clear();
}

public EntityListModel(int capacity) {
    super(capacity);
    clear();
}

/**
 * Returns the live map; callers edit it directly and must then call reallocateIndexes for the view
 * to change.
 */
public HashMap<String,Object> getFilters() {
    return filters;
}

public HashMap<String,String> getFiltersMatchCase() {
    return filtersMatchCase;
}

/**
 * Returns the live array, so a later rebuild or sort replaces or reorders what the caller holds.
 */
public int[] getIndexes() {
    return indexes;
}

@Override
public boolean add(Entity entity) {
    // The new entity goes to the end of storage; after the rebuild it shows at the row its storage
    // position and the filters give it, not at its sorted place.
    boolean added = super.add(entity);
    
    if(added) {
        reallocateIndexes();
    }
    
    return added;
}

public void addEntity(Entity entity) {
    add(entity);
}

@Override
public void add(int index, Entity entity) {
    // index is a visible row and the entity is inserted before the stored element that row maps
    // to. A row equal to size() or beyond is ignored, so this never appends.
    if(index < indexes.length) {
        super.add(indexes[index], entity);
        reallocateIndexes();
    }
}

public void addEntity(int index, Entity entity) {
    add(index,entity);
}

@Override
public boolean addAll(Collection<? extends Entity> entities) {
    boolean added = super.addAll(entities);
    
    if(added) {
        reallocateIndexes();
    }
    
    return added;
}

@Override
public boolean addAll(int index, Collection<? extends Entity> entities) {
    boolean added = false;
    
    // Same row rule as add(int, Entity): the collection goes in before the stored element behind
    // the visible row, and an out-of-range row adds nothing and returns false.
    if(index < indexes.length) {
        added = super.addAll(indexes[index], entities);
    
        if(added) {
            reallocateIndexes();
        }
    }
    
    return added;
}

@Override
public void clear() {
    // Deallocates every stored entity, including ones hidden by filters, before storage is
    // emptied.
    for(Object entity : this) {
        if(entity != null) {
            (((Entity)entity)).dealloc();
        }
    }
    
    super.clear();
    // With storage empty the mapping becomes empty whatever the filters hold.
    reallocateIndexes();
}

@Override
public Entity get(int index) {
    // Translates the visible row, for example with indexes {4,1} get(1) returns stored element 1.
    // Out-of-range rows give null instead of throwing.
    return (index > -1 && index < indexes.length && indexes[index] < super.size() ? 
        super.get(indexes[index]) : null);
}

@Override
@SuppressWarnings("element-type-mismatch")
public int indexOf(Object entity) {
    // Scans visible rows only and returns a visible row number, so an entity hidden by a filter is
    // reported as -1.
    for(int row = 0; row < indexes.length; row++) {
        Object e = super.get(indexes[row]);
        if(entity == null ? e == null : entity.equals(e)) {
            return row;
        }
    }
    return -1;
}

@Override
@SuppressWarnings("element-type-mismatch")
public int lastIndexOf(Object entity) {
    for(int row = indexes.length - 1; row >= 0; row--) {
        Object e = super.get(indexes[row]);
        if(entity == null ? e == null : entity.equals(e)) {
            return row;
        }
    }
    return -1;
}

@Override
public boolean contains(Object entity) {
    // Searches all of storage, so this can be true for a hidden entity while indexOf returns -1.
    return super.indexOf(entity) != -1;
}

@Override
public Entity remove(int index) {
    Entity entity;
    
    // index is a visible row; the stored entity behind it is removed and deallocated. Rows at or
    // past size() return null.
    if(index < indexes.length) {
        entity = super.remove(indexes[index]);
        
        if(entity != null) {
            entity.dealloc();
        }
        
        reallocateIndexes();
    } else {
        entity = null;
    }

    return entity;
}

@Override
public boolean remove(Object entity) {
    // Searches all of storage, so a hidden entity can be removed too; it is deallocated only when
    // the removal succeeded.
    boolean removed = super.remove(entity);
    
    if(removed) {
        if(entity != null && entity instanceof Entity) {
            ((Entity)entity).dealloc();
        }
        
        reallocateIndexes();
    }

    return removed;
}

@Override
public Entity set(int index, Entity entity) {
    // Replaces the stored element behind the visible row and returns the entity that was passed
    // in, or null when the row is out of range; the replaced entity is not deallocated here.
    if(index < indexes.length) {
        super.set(indexes[index], entity);
        reallocateIndexes();
    } else {
        entity = null;
    }
    
    return entity;
}

@Override
public int size() {
    // Counts only visible rows; with 10 stored entities and a filter passing 7, size() is 7,
    // count() is 10 and hidden() is 3.
    return indexes.length;
}

public int count() {
    return super.size();
}

@Override
public boolean isEmpty() {
    return (size() == 0);
}

public int hidden() {
    return (super.size() - indexes.length);
}

/**
 * DATE, TIME and TIMESTAMP are the newest-first group orders in compare(). Those, and RATING, report false.
 */
public final boolean sortAscending(int type) {
    return (type!=Attribute.Type.DATE && type!=Attribute.Type.TIMESTAMP && type!=Attribute.Type.TIME && type!=Attribute.Type.RATING);
}

public final void setSortAscending(boolean state) {
    sortAscending = state;
}

/**
 * Only read by compare, so a new type has no effect until the next sort.
 */
public final void setSortByGroupType(int type) {
    sortByGroupType = type;
}

public final void sortByColumn(String column, double[] latLon, boolean switchOrder) {
    // Distances are computed for every stored entity, hidden ones included, so later filter
    // changes need no recalculation.
    if(latLon != null) {
        sortByDistance = true;
        double currentLocationLat = latLon[0];
        double currentLocationLon = latLon[1];
        
        Entity entity;
        String destination;
        int count = super.size();
        
        for(int i = 0; i < count; i++) {
            if(super.get(i) != null) {
                entity = super.get(i);
                entity.distance = 0.0;
                destination = entity.getLocation();
                
                // The location must look like "lat,lon" with at least two characters before the
                // comma, for example "51.5,-0.12". Anything else, or text that fails to parse,
                // leaves the distance at 0.0.
                if(destination != null && destination.indexOf(',')>1) {
                    int index = destination.indexOf(',');
                    
                    try {
                        double lat = Double.parseDouble(destination.substring(0,index));
                        double lon = Double.parseDouble(destination.substring(index+1));
                        entity.distance = Utilities.distance(currentLocationLat, currentLocationLon, lat, lon);
                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    } else {
        sortByDistance = false;
    }
    
    // Toggles like a column header: the same column clicked while ascending turns descending, and
    // any other case turns ascending. Clicking "name" three times gives ascending, descending,
    // ascending. Without switchOrder the current direction is kept.
    if(switchOrder) {
        if((column==null) || !column.equals(sortColumn) || ((column!=null) && column.equals(sortColumn) && !sortAscending)) {
            setSortAscending(true);
        } else {
            setSortAscending(false);
        }
    }
    
    this.sortColumn = column;
    numericSort = false;
    
    // Only the schema of the entity at visible row 0 is consulted; with no visible rows
    // numericSort stays false.
    Entity entity = get(0);
    if(entity != null) {
        EntitySchema entitySchema = Content.getInstance().getEntitySchema(entity.entityName);
        
        if(entitySchema != null && entitySchema.attributes != null && 
        entitySchema.attributes.containsKey(sortColumn)) {
            AttributeSchema attributeSchema = entitySchema.attributes.get(sortColumn);
        
            if(attributeSchema != null && Attribute.isNumericAttribute(attributeSchema.type)) {
                numericSort = true;
            }
        }
    }
    
    // Sorting works on the current mapping, so rows hidden by filters stay hidden and are not
    // ordered.
    sort();
}

public final boolean isFiltered(String col) {
    // Both the include form and the "~" hide form of a column count as filtered.
    if(filters.containsKey(col) || filters.containsKey(col+"~")) {
        return true;
    }
    
    return false;
}

/**
 * The arguments are storage positions, not visible rows, because sort passes the values held in
 * indexes. An out-of-range position reports 1.
 */
public final int compare(int row1, int row2) {
    int compare = 1;
    
    if((row1 < super.size()) && (row2 < super.size())) {
        // normal sort, do not multicolumn sort
        Entity entity1 = super.get(row1);
        Entity entity2 = super.get(row2);
        compare = compare(entity1,entity2);
    }
    
    return(compare);
}

public final int compare(Entity entity1, Entity entity2) {
    int result = 1;
    
    // A null entity or one with no entity name sorts after any valid entity, and two such entries
    // tie.
    if(entity1==null || entity1.entityName==null) {
        result = (entity2==null || entity2.entityName==null) ? 0 : 1;
        return(result);
    } else if(entity2==null || entity2.entityName==null) {
        result = -1;
        return(result);
    } else if(sortByGroup) {
        String group1 = entity1.getGroup();
        String group2 = entity2.getGroup();
        
        // Date, time and timestamp groups are parsed as dates and ordered newest first. Numeric group
        // types use the digit-prefix rule. If parsing fails, or the type is neither, the groups
        // are compared as plain strings.
        if(!group1.equals(group2)) {
            try {
                switch(sortByGroupType) {
                    case Attribute.Type.DATE: { // date groups, newest first
                        Date date1 = internalDateFormat.parse(group1);
                        Date date2 = internalDateFormat.parse(group2);
                        // Reversing the operands puts the later date first, so a group parsed as a
                        // later day comes before an earlier one.
                        result = date2.compareTo(date1);
                        
                        return(result);
                    }
                    
                    case Attribute.Type.TIME: { // time groups, newest first
                        Date date1 = internalTimeFormat.parse(group1);
                        Date date2 = internalTimeFormat.parse(group2);
                        result = date2.compareTo(date1);
                        
                        return(result);
                    }

                    case Attribute.Type.TIMESTAMP: { // timestamp groups, newest first
                        Date date1 = internalTimestampFormat.parse(group1);
                        Date date2 = internalTimestampFormat.parse(group2);
                        result = date2.compareTo(date1);
                        
                        return(result);
                    }
                    
                    default: {
                        if(Attribute.isNumericAttribute(sortByGroupType)) {
                            result = sortNumerically(group1, group2);
                            
                            return(result);
                        }
                    }
                }
            } catch(Exception e) {
                // A parse failure is only printed; control then falls through to the plain string
                // comparison below. Group ordering is never flipped by sortAscending.
                e.printStackTrace();
            }
            
            result = group1.compareTo(group2);
            return(result);
        }
    }
    
    // Distance always orders nearest first whatever the direction; only equal distances go on to
    // the column.
    if(sortByDistance) {
        double d1 = entity1.distance;
        double d2 = entity2.distance;
        
        if(d1 < d2) {
            result = -1;
            return(result);
        } else if(d1 > d2) {
            result = 1;
            return(result);
        }
    }
    
    if(sortColumn != null && sortable) {
        Object o1 = entity1.entityData.get(sortColumn);
        Object o2 = entity2.entityData.get(sortColumn);
        
        if(o1 == null && o2 == null) {          //treat two nulls as equal
            result = 0;
        } else if(o1 == null) {                 //treat a null as less than nonnull
            result = -1;
        } else if(o2 == null) {
            result = 1;
        } else if(o1 instanceof Number && o2 instanceof Number) {
            // Both sides become floats, so large longs that differ by less than float precision
            // tie: 16777217 and 16777216 both become 16777216f.
            float v1 = ((Number)o1).floatValue();
            float v2 = ((Number)o2).floatValue();
            
            if(v1 < v2) {
                result = -1;                
            } else if(v1 > v2) {
                result = 1;                
            } else {
                result = 0;                
            }
        } else if(o1 instanceof Date && o2 instanceof Date) {
            result = ((Date)o1).compareTo((Date)o2);
        } else if(numericSort) {
            // Reached for column values that are neither both Numbers nor both Dates, such as the
            // strings "10b" and "9a" in a column whose schema type is numeric.
            result = sortNumerically(o1, o2);
        } else {
            // Markup and entities are stripped first, so "<b>Beta</b>" sorts as "Beta", and case
            // is ignored.
            String s1 = removeTags(o1.toString().trim());
            String s2 = removeTags(o2.toString().trim());
            result = s1.compareToIgnoreCase(s2);
        }
    
        if(result == 0) {
            result = 0;
        } else if(!sortAscending && !sortByDistance) {
            result = -result;
        }
    } else {
        // With no sort column, or with sorting disabled, every pair reports 1, except that pairs
        // tied on group or distance report 0.
        result = (sortByGroup || sortByDistance) ? 0 : 1;
    }
    
    return(result);
}

/**
 * Splits each value into a leading digit run and the text after it. The numbers are compared
 * first, then the rest ignoring case: "10b" sorts after "9a". A value with no leading digits
 * counts as 0. Digit runs of any length are compared by value.
 */
private int sortNumerically(Object o1, Object o2) {
    BigInteger n1 = BigInteger.ZERO;
    BigInteger n2 = BigInteger.ZERO;
    String s1 = o1.toString().trim();
    int s1Length = s1.length();
    int i;
    // The loop runs up to the length itself so an all-digit value such as "42" takes the whole
    // string as the number and leaves an empty remainder; an empty value keeps 0 and "".
    for(i = 0; i <= s1Length; i++) {
        if(i == s1Length || !Character.isDigit(s1.charAt(i))) {
            if(i>0) {
                n1 = new BigInteger(s1.substring(0,i));
            }
            
            o1 = s1.substring(i);
            break;
        }
    }

    String s2 = o2.toString().trim();
    int s2Length = s2.length();
    for(i = 0; i <= s2Length; i++) {
        if(i == s2Length || !Character.isDigit(s2.charAt(i))) {
            if(i>0) {
                n2 = new BigInteger(s2.substring(0,i));
            }
            
            o2 = s2.substring(i);
            break;
        }
    }

    int result;
    if(n1.compareTo(n2) < 0) {
        result = -1;
    } else if(n1.compareTo(n2) > 0) {
        result = 1;
    } else {
        // Equal numbers fall back to the remainders: "7a" against "7B" compares "a" with "B"
        // ignoring case and gives a negative result, and "007" against "7" ties.
        result = o1.toString().compareToIgnoreCase(o2.toString());
    }
    
    return result;
}

public final void reallocateIndexes() {
    // Without filters every stored position is visible in storage order, null entries included;
    // the filtered branch below skips nulls.
    if(filters.isEmpty()) {
        indexes = new int[super.size()];

        for(int row = 0; row < indexes.length; row++) {
            indexes[row] = row;
        }
    } else {
        // Each stored non-null entity must pass every filter in turn; the loop stops at the first
        // filter it fails.
        Object[] filteredColumns = filters.keySet().toArray();
        ArrayList<Integer> filteredIndexes = new ArrayList<Integer>(filteredColumns.length);
        int size = super.size();
        
        for(int i = 0; i < size; i++) {
            if(super.get(i) != null) {
                boolean filtered = true;
                
                if(filteredColumns.length == 0) {
                    filtered = true;
                } else {
                    for(Object filteredColumn : filteredColumns) {
                        boolean hide = false;
                        String column = filteredColumn.toString();
                        String filterValue = filters.get(column).toString().trim();
                        // Only when the map holds "true" for this key is the match case-sensitive;
                        // otherwise the filter text is lowercased below.
                        boolean filterMatchCase = Boolean.parseBoolean(filtersMatchCase.get(column));

                        // A key such as "status~" with value "closed" hides rows whose status
                        // matches "closed" and keeps all others; the "~" is removed to find the
                        // data column.
                        if(column.endsWith("~")) {
                            column = column.substring(0,column.length()-1);
                            hide = true;
                        }

                        boolean match = false;
                        // A missing column value never matches, so an include filter hides that
                        // row and a hide filter keeps it.
                        Object columnValueObject = super.get(i).entityData.get(column);
                        
                        if(columnValueObject != null) {
                            if(!filterMatchCase) {
                                filterValue = filterValue.toLowerCase();
                            }
                            
                            String s1,s2,s;
                            int len = filterValue.length();
                            
                            // Braces mark either a range "{low:high}" or a list of alternatives.
                            // StringTokenizer drops empty tokens, so an open end is written as
                            // "*", which is removed below: "{*:100}" means at most 100.
                            if(filterValue.startsWith("{") && filterValue.endsWith("}")) {
                                //check to see if it's a {x:y} range
                                filterValue = filterValue.substring(1,len-1);
                                StringTokenizer st1 = new StringTokenizer(filterValue,":");
                                
                                if(st1.countTokens()==2) {
                                    s1 = st1.nextToken().trim();
                                    s2 = st1.nextToken().trim();

                                    if(!filterMatchCase) {
                                        s1 = s1.toLowerCase();
                                        s2 = s2.toLowerCase();
                                    }

                                    s1 = s1.replace("*","");
                                    s2 = s2.replace("*","");

                                    // Date ranges parse both ends with the shared date format and
                                    // include both ends. If low is after high, or both ends are
                                    // empty, match stays false, and any parse failure also leaves
                                    // it false.
                                    if(columnValueObject instanceof Date) {
                                        try {
                                            Date d = (Date)columnValueObject;
                                            Date d1 = ((s1.isEmpty())  ? null : Content.getInstance().internalDateFormat.parse(s1));
                                            Date d2 = ((s2.isEmpty()) ? null : Content.getInstance().internalDateFormat.parse(s2));

                                            if(d1 != null && d2 != null) {
                                                if(d1.before(d2) || d1.equals(d2)) {
                                                    if((d.equals(d1) || d.after(d1)) && (d.equals(d2) || d.before(d2))) {
                                                        match = true;
                                                    } else {
                                                        match = false;
                                                    }
                                                }
                                            } else if(d1 != null && d2 == null)     {
                                                if((d.equals(d1) || d.after(d1))) {
                                                    match = true;
                                                } else {
                                                    match = false;
                                                }
                                            } else if(d1 == null && d2 != null) {
                                                if((d.equals(d2) || d.before(d2))) {
                                                    match = true;
                                                } else {
                                                    match = false;
                                                }
                                            }
                                        } catch(Exception e) {
                                        }
                                    } else {
                                        try {
                                            if(columnValueObject instanceof Number) {
                                                columnValueObject = (Number)columnValueObject;
                                            } else {
                                                // Non-numeric values are parsed with the shared
                                                // decimal format so numeric text can be
                                                // range-checked; with "{10:20}" the values 10, 15
                                                // and 20 pass and 21 does not. A parse failure
                                                // leaves match false.
                                                columnValueObject = Content.getInstance().decimalFormat.parse(columnValueObject.toString());
                                            }

                                            Number n1 = ((s1.isEmpty())  ? null : Content.getInstance().decimalFormat.parse(s1));
                                            Number n2 = ((s2.isEmpty()) ? null : Content.getInstance().decimalFormat.parse(s2));

                                            if(n1 != null && n2 != null) {
                                                if(n1.floatValue() <= n2.floatValue()) {
                                                    if( (((Number)columnValueObject).floatValue() >= n1.floatValue()) && 
                                                        (((Number)columnValueObject).floatValue() <= n2.floatValue())) {
                                                        match = true;
                                                    } else {
                                                        match = false;
                                                    }
                                                }
                                            } else if(n1 != null && n2 == null)     {
                                                if(((Number)columnValueObject).floatValue() >= n1.floatValue()) {
                                                    match = true;
                                                } else {
                                                    match = false;
                                                }
                                            } else if(n1 == null && n2 != null) {
                                                if(((Number)columnValueObject).floatValue() <= n2.floatValue()) {
                                                    match = true;
                                                } else {
                                                    match = false;
                                                }
                                            }
                                        } catch(Exception e) {
                                        }
                                    }
                                } else {
                                    //check to see if it's a | OR
                                    StringTokenizer st2 = new StringTokenizer(filterValue,"|");
                                    
                                    while((st2.hasMoreTokens() && (!match))) {
                                        s1 = st2.nextToken().trim();
                                        
                                        if(!filterMatchCase) {
                                            s1 = s1.toLowerCase();
                                        }
                                        
                                        // Numbers need float equality with the parsed alternative
                                        // and dates exact equality with the parsed date; a parse
                                        // failure leaves match false for that alternative.
                                        if(columnValueObject instanceof Number) {
                                            match = false;
                                            
                                            try {
                                                float n = ((Number)columnValueObject).floatValue();
                                                float n1 = Content.getInstance().decimalFormat.parse(s1).floatValue();

                                                if(n == n1) {
                                                    match = true;
                                                } else {
                                                    match = false;
                                                }
                                            } catch(Exception e) {
                                            }
                                        } else if(columnValueObject instanceof Date) {
                                            match = false;
                                            
                                            try {
                                                Date d = (Date)columnValueObject;
                                                Date d1 = Content.getInstance().internalDateFormat.parse(s1);

                                                if(d.equals(d1)) {
                                                    match = true;
                                                } else {
                                                    match = false;
                                                }
                                            } catch(Exception e) {}
                                        } else {
                                            // Text is stripped of markup and tested with
                                            // compareValues, so wildcard forms such as "op*" work
                                            // inside each alternative.
                                            s = removeTags(columnValueObject.toString().trim());
                                            match = compareValues(s1,"=",s,filterMatchCase);
                                        }
                                    }
                                }
                            } else {
                                // Without braces the whole text is one value and "|" is not split;
                                // the same per-type equality rules apply.
                                if(columnValueObject instanceof Number) {
                                    try {
                                        float n = ((Number)columnValueObject).floatValue();
                                        float n1 = Content.getInstance().decimalFormat.parse(filterValue).floatValue();

                                        if(n == n1) {
                                            match = true;
                                        } else {
                                            match = false;
                                        }
                                    } catch(Exception e) {
                                    }
                                } else if(columnValueObject instanceof Date) {
                                    try {
                                        Date d = (Date)columnValueObject;
                                        Date d1 = Content.getInstance().internalDateFormat.parse(filterValue);

                                        if(d.equals(d1)) {
                                            match = true;
                                        } else {
                                            match = false;
                                        }
                                    } catch(Exception e) {
                                    }
                                } else {
                                    s = removeTags(columnValueObject.toString().trim());
                                    match = compareValues(filterValue,"=",s,filterMatchCase);
                                }
                            }
                        } else {
                            match = false;        
                        }
                        
                        // For a hide filter a match removes the row; for an include filter only a
                        // match keeps it.
                        if(hide) {
                            if(!match)  {
                                filtered = true;
                            } else {
                                filtered = false;
                            }
                        } else {
                            filtered = match;
                        }
                        
                        if(!filtered) {
                            break;
                        }
                    }
                }
                
                if(filtered) {
                    filteredIndexes.add(i);
                }
            }
        }
        
        // Filtered positions are copied in storage order, so any earlier sort is undone.
        indexes = new int[filteredIndexes.size()];
        
        for(int row = 0; row < indexes.length; row++) {
            int filteredIndex = filteredIndexes.get(row);
            indexes[row] = filteredIndex;
        }
    }
}

/**
 * A lone "*" matches any non-null value. Without "*" the operand picks equality, "<>" or a numeric
 * test. With "*" it is a contains, suffix, prefix or prefix-and-suffix pattern built around the
 * first "*".
 */
public static boolean compareValues(String filterValue, String filterOperand, Object value, boolean matchCase) {
    boolean match = false;
    String s = filterValue.trim();
    
    if(value==null) {
        return false;
    } else if(s.equals("*")) {
        match = true;
    } else {
        String valueString = value.toString().trim();

        if(!matchCase) {
            s = s.toLowerCase();
            valueString = valueString.toLowerCase();
        }
        
        match = false;
        int len = s.length();
        int x = s.indexOf("*");

        if(x==-1) {
            if(filterOperand.equals("=")) {
                match = (valueString.equals(s)==true);
            } else if(filterOperand.equals("<>")) {
                if(valueString.equals(s)==false) {
                    match = true;
                } else {
                    match = false;
                }
            } else {
                // The filter number is the left operand: compareValues("10", ">", 5, false) is
                // true because 10 > 5. Text that does not parse, or an operand not listed, leaves
                // match false.
                try {
                    double valueNumber = Double.valueOf(value.toString());
                    double filterValueNumber = Double.valueOf(s);

                    if(filterOperand.equals(">")) {
                        if(filterValueNumber > valueNumber) {
                            match = true;
                        } else {
                            match = false;
                        }
                    }

                    if(filterOperand.equals(">=")) {
                        if(filterValueNumber >= valueNumber) {
                            match = true;
                        } else {
                            match = false;
                        }
                    }

                    if(filterOperand.equals("<")) {
                        if(filterValueNumber < valueNumber) {
                            match = true;
                        } else {
                            match = false;
                        }
                    }
                    
                    if(filterOperand.equals("<=")) {
                        if(filterValueNumber <= valueNumber) {
                            match = true;
                        } else {
                            match = false;
                        }
                    }
                } catch(NumberFormatException e) {
                }
            }
        } else if(s.startsWith("*") && s.endsWith("*") && len>2) {
            // Surrounding stars mean contains, so "*ell*" matches "hello".
            match = valueString.contains(s.substring(1,len-1));
        } else if((x==0) && len>1) {
            match = valueString.endsWith(s.substring(1));
        } else if((x==len-1) && len>1) {
            match = valueString.startsWith(s.substring(0,len-1));
        } else if(len>2) {
            // Prefix and suffix may overlap, so "ab*ba" matches "aba" as well as "abXba".
            if(valueString.startsWith(s.substring(0,x)) && 
               valueString.endsWith(s.substring(x+1))) {
                match = true;                    
            } else {
                match = false;
            }
        }
    }
    
    return(match);
}

void sort() {
    // A copy is needed because shuttlesort swaps the roles of the two arrays at each level; the
    // sorted order ends up in indexes itself.
    int[] from = indexes.clone();                // The elements to be sorted
    int[] to = indexes;                          // Receives the sorted result
    
    shuttlesort(from, to, 0, indexes.length);
}

/* 
 * Sorts the specified sublist into ascending order.
 */
private void shuttlesort(int from[], int to[], int low, int high) {
    if(high - low < 2) {
        return;
    }
    
    // The unsigned shift keeps the midpoint correct even if low + high overflows an int.
    int middle = (low + high) >>> 1;
    // Each half is sorted from to into from, so the merge below can read both sorted halves from
    // from and write into to.
    shuttlesort(to, from, low, middle);
    shuttlesort(to, from, middle, high);
    
    // If list is already sorted, just copy from to to.
    // This is an optimization that results in faster sorts for nearly ordered lists.
    if(high-low >= 4 && compare(from[middle-1], from[middle]) <= 0) {
        System.arraycopy(from, low, to, low, high - low);
        return;
    }
    
    int p = low;
    int q = middle;
    
    for(int i = low; i < high; i++) {
        // An element is taken from the right half only when the left one compares strictly
        // greater, so equal elements keep their earlier order.
        if(q < high && (p >= middle || compare(from[p], from[q]) > 0)) {
            to[i] = from[q++];
        } else {
            to[i] = from[p++];
        }
    }
}

public int positionOf(Entity entity) {
    int position = 0;
        
    // Returns the first visible row whose entity does not sort before the given one, which is
    // where it would be inserted to keep the order. With ascending values 1, 3, 5 and an entity
    // holding 4 it returns 2, and it returns size() when every row sorts first.
    while(position < size() && compare(entity,get(position)) > 0) {
        position++;
    }
    
    return(position);
}

/**
 * Strips tags and removes character entities without decoding them: "<b>A&amp;B</b>" becomes "AB".
 */
private static String removeTags(String text) {
    // Null and empty text are returned unchanged.
    if(text != null && !text.isEmpty()) {
        text = REMOVE_TAGS.matcher(text).replaceAll("");
        text = REMOVE_AMPERSAND.matcher(text).replaceAll("");
    }
    
    return(text);
}
}
