package ib.frame.vo;

import ib.frame.exception.CRuntimeException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Java Object with dynamic field.
 *
 */
public class DynamicObject implements Serializable
{
	/**
	 * Dynamic field hash table
	 */
	protected HashMap fields;
	
	/**
	 * The type of dynamic field
	 */
	protected HashMap fieldTypes;

	/**
	 * Constructor.
	 */
	public DynamicObject()
	{
		// Both maps are keyed by field name; every setter writes both, so a name present in fields
		// normally has a type entry too.
		fields     = new HashMap();
		fieldTypes = new HashMap();
	}

	/**
	 * Return the value of the field in string type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in string type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 */
	public String get( String name )
	{
		// Checks containsKey instead of testing for null so a missing field is told apart from a
		// field holding null.
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		// Works for a field of any type; a null value comes back as null and any other value
		// through toString, e.g. an int 7 gives "7".
		if( fields.get( name ) == null ) return null;
		return fields.get( name ).toString();
	}

	/**
	 * Return the value of the field in boolean type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in boolean type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public boolean getBoolean( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		// The recorded type must match exactly; there is no widening, so a field set as int and
		// read with getLong throws.
		if ( ((String) fieldTypes.get( name )).equals( "boolean" ) == false )
			throw new CRuntimeException(
				"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not boolean." );

		// Never null here, because the boolean setters always store a boxed value.
		return ((Boolean) fields.get( name )).booleanValue();
	}

	/**
	 * Return the value of the field in byte type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in byte type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public byte getByte( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		if ( ((String) fieldTypes.get( name )).equals( "byte" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not byte." );

		return ((Byte) fields.get( name )).byteValue();
	}

	/**
	 * Return the value of the field in char type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in char type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public char getChar( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		if ( ((String) fieldTypes.get( name )).equals( "char" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not char." );

		return ((Character) fields.get( name )).charValue();
	}

	/**
	 * Return the value of the field in double type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in double type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public double getDouble( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		if ( ((String) fieldTypes.get( name )).equals( "double" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not double." );

		return ((Double) fields.get( name )).doubleValue();
	}

	/**
	 * Return the value of the field in float type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in float type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public float getFloat( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		if ( ((String) fieldTypes.get( name )).equals( "float" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not float." );

		return ((Float) fields.get( name )).floatValue();
	}

	/**
	 * Return the value of the field in int type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in int type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public int getInt( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		if ( ((String) fieldTypes.get( name )).equals( "int" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not int." );

		return ((Integer) fields.get( name )).intValue();
	}

	/**
	 * Return the value of the field in long type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in long type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public long getLong( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		if ( ((String) fieldTypes.get( name )).equals( "long" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not long." );

		return ((Long) fields.get( name )).longValue();
	}

	/**
	 * Return the value of the field in Object type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in Object type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public Object getObject( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		// Accepts String fields as well as Object fields, since a String is also an Object.
		if ( ((String) fieldTypes.get( name )).equals( "Object" ) == false &&
			 ((String) fieldTypes.get( name )).equals( "String" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not Object." );

		// Fields stored through the Object setters may hold null, which is returned as is.
		return fields.get( name );
	}

	/**
	 * Return the value of the field in short type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in short type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public short getShort( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		if ( ((String) fieldTypes.get( name )).equals( "short" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not short." );

		return ((Short) fields.get( name )).shortValue();
	}

	/**
	 * Return the value of the field in String type.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the value of the field in String type.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 * @exception  CRuntimeException throws when the type not matches.
	 */
	public String getString( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		// Only the recorded type counts: setObject("a", "x") followed by getString("a") throws
		// even though the value is a String.
		if ( ((String) fieldTypes.get( name )).equals( "String" ) == false )
			throw new CRuntimeException(
			"The type of field '" + name + "' is " + (String) fieldTypes.get( name ) + ". not String." );

		return (String) fields.get( name );
	}

	/**
	 * Return the type of the field.
	 *
	 * @param  name  the name of field.
	 *
	 * @return the type of the field.
	 *
	 * @exception  CRuntimeException throws when field is not exist.
	 */
	public String getType( String name )
	{
		if ( fields.containsKey( name ) == false )
			throw new CRuntimeException( "Field '" + name + "' is not exist." );

		// The recorded type name, such as "int" or "Object", set by whichever setter wrote the
		// field last.
		return (String) fieldTypes.get( name );
	}

	/**
	 * Return whether the field exists in this object or not.
	 *
	 * @param  name  the name of field.
	 *
	 * @return whether the field exists in this object or not.
	 */
	public boolean isExist( String name )
	{
		// True even when the stored value is null.
		return fields.containsKey( name );
	}

	/**
	 * Set the value of the field in byte type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, byte value)
	{
		// Setting an existing name replaces both its value and its type.
		fields.put( name, new Byte( value ) );
		fieldTypes.put( name, "byte" );
	}

	/**
	 * Set the value of the field in char type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, char value)
	{
		fields.put( name, new Character( value ) );
		fieldTypes.put( name, "char" );
	}

	/**
	 * Set the value of the field in double type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, double value)
	{
		fields.put( name, new Double( value ) );
		fieldTypes.put( name, "double" );
	}

	/**
	 * Set the value of the field in float type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, float value)
	{
		fields.put( name, new Float( value ) );
		fieldTypes.put( name, "float" );
	}

	/**
	 * Set the value of the field in int type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, int value)
	{
		fields.put( name, new Integer( value ) );
		fieldTypes.put( name, "int" );
	}

	/**
	 * Set the value of the field in long type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, long value)
	{
		fields.put( name, new Long( value ) );
		fieldTypes.put( name, "long" );
	}

	/**
	 * Set the value of the field in String type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, String value)
	{
		// A null literal passed to set resolves to this overload, so the field is recorded as
		// String.
		fields.put( name, value );
		fieldTypes.put( name, "String" );
	}

	/**
	 * Set the value of the field in Object type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, Object value)
	{
		// A boxed argument such as an Integer chooses this overload, so the field is recorded as
		// Object and getInt on it throws.
		fields.put( name, value );
		fieldTypes.put( name, "Object" );
	}

	/**
	 * Set the value of the field in short type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, short value)
	{
		fields.put( name, new Short( value ) );
		fieldTypes.put( name, "short" );
	}

	/**
	 * Set the value of the field in boolean type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void set(String name, boolean value)
	{
		fields.put( name, new Boolean( value ) );
		fieldTypes.put( name, "boolean" );
	}

	/**
	 * Set the value of the field in boolean type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setBoolean(String name, boolean value)
	{
		// Same effect as set(String, boolean); both names stay in use.
		fields.put( name, new Boolean( value ) );
		fieldTypes.put( name, "boolean" );
	}

	/**
	 * Set the value of the field in byte type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setByte(String name, byte value)
	{
		fields.put( name, new Byte( value ) );
		fieldTypes.put( name, "byte" );
	}

	/**
	 * Set the value of the field in char type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setChar(String name, char value)
	{
		fields.put( name, new Character( value ) );
		fieldTypes.put( name, "char" );
	}

	/**
	 * Set the value of the field in double type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setDouble(String name, double value)
	{
		fields.put( name, new Double( value ) );
		fieldTypes.put( name, "double" );
	}

	/**
	 * Set the value of the field in float type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setFloat(String name, float value)
	{
		fields.put( name, new Float( value ) );
		fieldTypes.put( name, "float" );
	}

	/**
	 * Set the value of the field in int type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setInt(String name, int value)
	{
		fields.put( name, new Integer( value ) );
		fieldTypes.put( name, "int" );
	}

	/**
	 * Set the value of the field in long type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setLong(String name, long value)
	{
		fields.put( name, new Long( value ) );
		fieldTypes.put( name, "long" );
	}

	/**
	 * Set the value of the field in Object type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setObject(String name, Object value)
	{
		// For the object to serialize, the stored value must be Serializable too.
		fields.put( name, value );
		fieldTypes.put( name, "Object" );
	}

	/**
	 * Set the value of the field in short type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setShort(String name, short value)
	{
		fields.put( name, new Short( value ) );
		fieldTypes.put( name, "short" );
	}

	/**
	 * Set the value of the field in String type.
	 *
	 * @param  name  the name of field.
	 * @param  value the value of the field.
	 */
	public void setString(String name, String value)
	{
		fields.put( name, value );
		fieldTypes.put( name, "String" );
	}

}
