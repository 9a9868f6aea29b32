package com.belrito.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides an implementation of a variant object which can hold data of different types.
 */
public class Variant
{
    /**
     * Type ids for variant objects
     */
    /** Undefined */
    public static final int TYPE_NULL = 0;
    /** Signed 64-bit integers/Long */
    public static final int TYPE_INTEGER = 1;
    /** String data */
    public static final int TYPE_STRING = 2;
    /** Raw byte data */
    public static final int TYPE_RAW_DATA = 3;
    /** A list of variant objects */
    public static final int TYPE_LIST = 4;
    /** A map of variant objects (with a string key) */
    public static final int TYPE_PROPERTY_MAP = 5;

    /**
     * Default constructor for a Null variant
     */
    public Variant()
    {
        setNull();
    }

    /**
     * Constructor for an integer variant
     */
    public Variant( long val )
    {
        setInt( val );
    }

    /**
     * Constructor for a string variant
     * @param val The value to assign to the object
     */
    public Variant( String val )
    {
        setString( val );
    }

    /**
     * Constructor for a raw data variant
     * @param val The value to assign to the object
     */
    public Variant( byte [] val )
    {
        setRawData( val );
    }

    /**
     * Constructor for a list variant
     * @param val The value to assign to the object
     */
    public Variant( List<Variant> val )
    {
        setList( val );
    }

    /**
     * Constructor for a property map variant
     * @param val The value to assign to the object
     */
    public Variant( HashMap<String, List<Variant>> val )
    {
        setPropertyMap( val );
    }

    /**
     * Sets the contents of this variant object to null
     */
    public void setNull()
    {
        // Every setter clears all fields but the one for the new type, so equals, hashCode and
        // toString read only the field that m_type selects.
        m_type = TYPE_NULL;
        m_intVal = 0;
        m_strVal = null;
        m_rawVal = null;
        m_listVal = null;
        m_propMapVal = null;
    }

    /**
     * Sets the contents of this variant object to a long value
     * @param val The value to assign to the object
     */
    public void setInt( long val )
    {
        m_type = TYPE_INTEGER;
        m_intVal = val;
        m_strVal = null;
        m_rawVal = null;
        m_listVal = null;
        m_propMapVal = null;
    }

    /**
     * Sets the contents of this variant object to a String value
     * @param val The value to assign to the object
     */
    public void setString( String val )
    {
        m_type = TYPE_STRING;
        m_strVal = val;
        m_rawVal = null;
        m_intVal = 0;
        m_listVal = null;
        m_propMapVal = null;
    }

    /**
     * Sets the contents of this variant object to a byte array value
     * @param val The value to assign to the object
     */
    public void setRawData( byte [] val )
    {
        m_type = TYPE_RAW_DATA;
        m_strVal = null;
        m_rawVal = val;
        m_intVal = 0;
        m_listVal = null;
        m_propMapVal = null;
    }

    /**
     * Sets the contents of this variant object to a list value
     * @param val The value to assign to the object
     */
    public void setList( List<Variant> val )
    {
        m_type = TYPE_LIST;
        m_listVal = val;
        m_intVal = 0;
        m_strVal = null;
        m_rawVal = null;
        m_propMapVal = null;
    }

    /**
     * Sets the contents of this variant object to a property map value
     * @param val The value to assign to the object
     */
    public void setPropertyMap( HashMap<String, List<Variant>> val )
    {
        m_type = TYPE_PROPERTY_MAP;
        m_propMapVal = val;
        m_intVal = 0;
        m_strVal = null;
        m_rawVal = null;
        m_listVal = null;
    }

    /**
     * Retrieves the object type identifier of this variant object
     * @return one of the TYPE_ ids defined above
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * This method provides a way of displaying Variant object data even if the object doesn't contain a String
     * @return The contents of the Variant object as a string if possible; null otherwise
     */
    public String asString()
    {
        // Returns null both for types getString rejects and for a string variant holding null.
        String result = null;
        try
        {
            result = getString();
        }
        catch ( Exception e )
        {
            // nothing to do.  just return null
        }
        return result;
    }

    /**
     * Retrieves the variant value as a long if the object type is a long or if the object type is a string value
     * which contains a value that can be parsed into a long
     * @return The value contained in the variant object
     * @throws TypeException if the underlying type can't be converted to a long
     */
    public long getInt() throws TypeException
    {
        // A string that parses as a base-10 long is converted, e.g. "-42" gives -42. One that does
        // not parse, or is null, falls through to the type check below and throws.
        if ( m_type == TYPE_STRING )
        {
            try
            {
                return Long.parseLong( m_strVal, 10 );
            }
            catch ( NumberFormatException e )
            {
                // do nothing
            }
        }

        if ( m_type != TYPE_INTEGER )
            throw new TypeException( "Wrong variant type" );
        return m_intVal;
    }

    /**
     * Retrieves the variant value as a string if the object is of type either int or string
     * @return The value contained in the variant object as a string (see description)
     * @throws TypeException if the underlying type can't be translated as a string
     */
    public String getString() throws TypeException
    {
        if ( m_type != TYPE_STRING && m_type != TYPE_INTEGER )
            throw new TypeException( "Wrong variant type" );
        // Integers are formatted in base 10, e.g. 42 becomes "42". A string variant set to null
        // returns null here.
        return m_type == TYPE_STRING ? m_strVal : Long.toString( m_intVal );
    }

    /**
     * Retrieves the variant value as a byte array
     * @return The value contained in the variant object
     * @throws TypeException if the underlying type can't be interpreted as a byte array
     */
    public byte [] getRawData() throws TypeException
    {
        if ( m_type != TYPE_RAW_DATA )
            throw new TypeException( "Wrong variant type" );
        return m_rawVal;
    }

    /**
     * Retrieves the variant value as a list of variant objects
     * @return The value contained in the variant object
     * @throws TypeException if the underlying type is not a list of variant objects
     */
    public List<Variant> getList() throws TypeException
    {
        if ( m_type != TYPE_LIST )
            throw new TypeException( "Wrong variant type" );
        // Returns the stored list itself, not a copy, so changes made through it alter this
        // variant. getRawData and getPropertyMap behave the same way.
        return m_listVal;
    }

    /**
     * Retrieves the variant value as a hash map of lists of variant objects
     * @return The value contained in the variant object
     * @throws TypeException if the underlying type is not a map of lists of variant objects
     */
    public HashMap<String, List<Variant>> getPropertyMap() throws TypeException
    {
        if ( m_type != TYPE_PROPERTY_MAP )
            throw new TypeException( "Wrong variant type" );
        return m_propMapVal;
    }

    /**
     * If we are interpreting the variant as a hash map (i.e. key-value store) this function will search the
     * variant for the value referenced by the given path.<p>
     * Path should be formatted as a series of keys separated by forward slash characters (e.g. My/Long/Key/Value).  If
     * the current value or any interim value is not a hash map, no further searching is performed.
     * @param path A series of keys to be searched for in the variant object.
     * @return the requested sub-value or null
     */
    public Variant getSubValue( String path )
    {
        // -1 disables the type filter. Since a wildcard needs TYPE_LIST, it also makes every "*"
        // suffix return null.
        return getSubValue( path, -1 );
    }

    /**
     * If we are interpreting the variant as a hash map (i.e. key-value store) this function will search the
     * variant for the value referenced by the given path.<p>
     * Path should be formatted as a series of keys separated by forward slash characters (e.g. My/Long/Key/Value).  If
     * the current value or any interim value is not a hash map, no further searching is performed.<p>
     * Each key specified string could be followed by either of the following:
     * "*" = the path searching continues for ALL available values and returns them as a list (only when valueType
     * is TYPE_LIST)
     * "[n]" = the path searching continues for value n (0-based index) from the hash; where n is a non-negative
     * integer.
     * @param path A series of keys to be searched for in the variant object.
     * @param valueType One of the TYPE_ values; used to limit the data type of the returned values.  -1 can be used to
     * ignore this filter.
     * @return the requested sub-value or null
     */
    public Variant getSubValue( String path, int valueType )
    {
        // Returns null rather than throwing in these cases: a missing key, a non-map value before
        // the path ends, a type mismatch or a malformed suffix.
        try
        {
            // check the simpler possibilities first
            Variant result = null;
            if ( path == null || path.isEmpty() )
            {
                // The valueType filter is checked only here, at the end of the path, so interim
                // values need not match it. A trailing slash, e.g. "a/", ends here on the first
                // value under "a".
                if ( valueType == -1 || valueType == getType() )
                    result = this;
            }
            else if ( getType() == TYPE_PROPERTY_MAP )
            {
                // Only the first slash splits the path, so keys cannot contain '/'. E.g.
                // "a/b[1]/c" gives name "a" and subPath "b[1]/c", which the recursive call
                // resolves on the matched value. A leading slash or "a//b" gives an empty name,
                // which ends the search with null.
                int pos = path.indexOf( '/', 0 );
                String name = (pos == -1 ? path : path.substring( 0, pos ));
                String subPath = (pos == -1 ? "" : path.substring( pos + 1 ));

                // Different variants may be tied to the same name.
                // We can distinguish between these with a "[n]" suffix (to indicate the nth item in the list to be returned) or a "*" suffix
                // (to indicate that the caller wants all matching entries returned).  The "[n]" suffix on absence means consult the first item
                // in the list.
                if ( name != null && !name.isEmpty() )
                {
                    boolean checkChildren = true;
                    boolean findAll = false;
                    int requestedIdx = 0;
                    char last = name.charAt( name.length() - 1 );

                    if ( last == '*' )
                    {
                        // We are wildcarding this name!
                        findAll = true;
                        // A requested index of Integer.MAX_VALUE keeps the "index <= requestedIdx"
                        // loop bound from stopping early, so every value stored under the name is
                        // visited.
                        requestedIdx = Integer.MAX_VALUE;
                        // A wildcard yields a result only when the caller asks for TYPE_LIST,
                        // because the matches come back wrapped in a list. With any other
                        // valueType, including -1, the lookup returns null.
                        checkChildren = (valueType == TYPE_LIST);
                        name = name.substring( 0, name.length() - 1 );
                    }
                    // We also allow referencing a list by index
                    else if ( last == ']' )
                    {
                        // Stays false unless a "[" is found and the text between the brackets
                        // parses as an int, so "b]" and "b[x]" yield null. "b[1][2]" also yields
                        // null, since the first "[" leaves "1][2" to parse.
                        checkChildren = false;
                        pos = name.indexOf( '[', 0 );
                        if ( pos != -1 )
                        {
                            String strIndex = name.substring( pos + 1, name.length() - 1 );
                            name = name.substring( 0, pos );
                            try
                            {
                                // A negative index parses but never equals a loop index, and an
                                // index at or past the list size is never reached; both leave the
                                // result null. E.g. "b[1]" looks at the second value stored under
                                // "b".
                                requestedIdx = Integer.parseInt( strIndex );
                                checkChildren = true;
                            }
                            catch ( NumberFormatException e )
                            {
                                // do nothing here
                            }
                        }
                    }

                    if ( checkChildren )
                    {
                        HashMap<String, List<Variant>> propMap = getPropertyMap();
                        List<Variant> values = (propMap == null ? null : propMap.get( name ));
                        List<Variant> matches = (findAll ? new ArrayList<Variant>() : null);

                        if ( values != null && !values.isEmpty() )
                        {
                            // Now we loop all the values in the list and proceed with our search
                            for ( int index = 0; index < values.size() && index <= requestedIdx; ++index )
                            {
                                Variant currVal = values.get( index );
                                if ( findAll || index == requestedIdx )
                                {
                                    if ( !findAll )
                                        result = currVal.getSubValue( subPath, valueType );
                                    else
                                    {
                                        // Each wildcard match is searched with no type filter. The
                                        // caller's valueType has already been applied by requiring
                                        // TYPE_LIST for the wrapping list.
                                        Variant currMatch = currVal.getSubValue( subPath, -1 );
                                        if ( currMatch != null )
                                            matches.add( currMatch );
                                    }
                                }
                            }
                            // A wildcard that matches nothing returns null rather than an empty
                            // list.
                            if ( findAll && !matches.isEmpty() )
                                result = new Variant( matches );
                        }
                    }
                }
            }
            return result;
        }
        catch (TypeException e) {
            return null;
        }
    }

    /**
     * Performs a comparison based on identical object pointers or the same value type and value.
     * @param o The object to compare
     * @return true if the contents are identical; false otherwise
     */
    @Override
    public boolean equals( Object o )
    {
        boolean result = false;
        if ( this == o )
        {
            result = true;
        }
        else if ( o instanceof Variant )
        {
            Variant other = (Variant)o;
            // Types must match before values are compared, so the integer 5 and the string "5" are
            // unequal even though getInt would convert one to the other. Lists and maps compare
            // their elements through Variant.equals, recursively.
            if ( getType() == other.getType() )
            {
                try
                {
                    switch ( m_type )
                    {
                        case TYPE_NULL:
                            result = true;
                            break;
                        case TYPE_INTEGER:
                            result = (getInt() == other.getInt());
                            break;
                        case TYPE_STRING:
                            result = equals( getString(), other.getString() );
                            break;
                        case TYPE_RAW_DATA:
                            // Arrays are compared by content, not identity.
                            result = Arrays.equals( getRawData(), other.getRawData() );
                            break;
                        case TYPE_LIST:
                            result = equals( getList(), other.getList() );
                            break;
                        case TYPE_PROPERTY_MAP:
                            result = equals( getPropertyMap(), other.getPropertyMap() );
                            break;
                    }
                }
                catch ( TypeException e )
                {
                    // do nothing; result will already be false
                }
            }
        }
        return result;
    }

    /**
     * Calculates a hash code based on both the value type and contents of this variant object
     * @return An integer representation for this object
     */
    @Override
    public int hashCode()
    {
        // Worked example: a null variant hashes to 0x20F + 0 = 527, and the integer 5 gives (527 +
        // 1) * 31 + 5 = 16373. Mixing in m_type matches equals, which also requires equal types.
        int result = 0x00000000;
        result += 0x0000020F;
        result += m_type;
        switch ( m_type )
        {
            case TYPE_NULL:
                break;
            case TYPE_INTEGER:
                result = result * 31 + Long.valueOf( m_intVal ).hashCode();
                break;
            case TYPE_STRING:
                result = result * 31 + (m_strVal != null ? m_strVal.hashCode() : 0);
                break;
            case TYPE_RAW_DATA:
                result = result * 31 + Arrays.hashCode(m_rawVal);
                break;
            case TYPE_LIST:
                result = result * 31 + (m_listVal != null ? m_listVal.hashCode() : 0);
                break;
            case TYPE_PROPERTY_MAP:
                result = result * 31 + (m_propMapVal != null ? m_propMapVal.hashCode() : 0);
                break;
        }
        return result;
    }

    /**
     * Provides a string representation for this variant object
     * @return The contents of this object in a user-friendly format
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append( '(' );
        switch ( m_type )
        {
            case TYPE_NULL:
                result.append("Null");
                break;
            case TYPE_INTEGER:
                result.append("Integer/").append(m_intVal);
                break;
            case TYPE_STRING:
                result.append("String/").append(m_strVal);
                break;
            case TYPE_RAW_DATA:
                result.append("RawData/").append(m_rawVal);
                break;
            case TYPE_LIST:
            {
                // Items are separated by "; ", e.g. "(List/(Integer/1); (String/a))".
                boolean first = true;
                result.append("List/");
                for ( Variant item : m_listVal )
                {
                    if ( !first )
                        result.append("; ");
                    result.append(item);
                    first = false;
                }
                break;
            }
            case TYPE_PROPERTY_MAP:
            {
                // A key holding several values is written once per value, e.g.
                // "(PropertyMap/k=>(Integer/1); k=>(Integer/2))". Key order follows HashMap
                // iteration and is not fixed.
                boolean first = true;
                result.append("PropertyMap/");
                for ( Map.Entry<String, List<Variant>> entry : m_propMapVal.entrySet() )
                {
                    for ( Variant item : entry.getValue() )
                    {
                        if ( !first )
                            result.append("; ");
                        result.append(entry.getKey()).append("=>").append(item);
                        first = false;
                    }
                }
                break;
            }
            default:
                result.append("Invalid");
        }
        result.append( ')' );
        return result.toString();
    }

    /**
     * Utility method to see if two objects are the same
     */
    private static boolean equals( Object o1, Object o2 )
    {
        // Two nulls count as equal, and a null never equals a non-null value.
        if ( o1 == o2 )
            return true;
        return (o1 != null && o2 != null && o1.equals( o2 ));
    }

    private long m_intVal;
    private String m_strVal;
    private byte [] m_rawVal;
    private List<Variant> m_listVal;
    private HashMap<String, List<Variant>> m_propMapVal;
    private int m_type;

    // Exception class for type conversion error
    public static class TypeException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public TypeException( String msg ) { super( msg ); }
    }

    
    static
    {
        // Runs once, when the class is first initialized. The library providing nativeInit must
        // already be loaded at that point, or initializing Variant fails with
        // UnsatisfiedLinkError.
        nativeInit();
    }
    
    private static native boolean nativeInit();

}
