package ib.frame.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Value Object with dynamic field and List interface.
 *
 */
public class ValueObject extends DynamicObject implements Serializable
{ 
	/**
	 * List as rows
	 */
	protected List list;

	/**
	 * Constructor.
	 */
	public ValueObject()
	{
		// Rows in the list are kept apart from the named fields inherited from DynamicObject.
		super();
		list = new ArrayList();
	}

	/**
	 * Add to a Value Object to the last of rows.
	 *
	 * @param  element the value object to be stored.
	 */
	public void add(ValueObject element)
	{
		list.add(element);
	}

	/**
	 * Add to a object to the last of rows.
	 *
	 * @param element a object to be stored.
	 */
	public void addObject(Object element)
	{
		// Any object may be stored, but only ValueObject rows can be read back with get(int); use
		// getObject(int) for the rest.
		list.add(element);
	}

	/**
	 * Return a copy object of this object. 
	 *
	 * @return a copy object of this object.
	 *
	 * @exception CloneNotSupportedException when the clone is not available.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Return the value object at the specified position in this list.
	 *
	 * @param  index index of element to return. 
	 *
	 * @return the value object at the specified position in this list.
	 *
	 * @exception  IndexOutOfBoundsException  when the index is out of range.
	 */
	public ValueObject get( int index )
	{
		// The explicit checks give messages such as "5 >= 3" that show the index and the current
		// row count.
		if(index < 0) throw new IndexOutOfBoundsException("index < 0");
		if(index >= list.size()) throw new IndexOutOfBoundsException( index + " >= " + list.size());
		// A row added through addObject that is not a ValueObject throws ClassCastException here.
		return( (ValueObject) list.get(index) );
	}

	/**
	 * Return the object at the specified position in this list.
	 *
	 * @param  index index of element to return. 
	 *
	 * @return the object at the specified position in this list.
	 *
	 * @exception  IndexOutOfBoundsException  when the index is out of range.
	 */
	public Object getObject( int index )
	{
		if(index < 0) throw new IndexOutOfBoundsException("index < 0");
		if(index >= list.size()) throw new IndexOutOfBoundsException( index + " >= " + list.size());
		return( list.get(index) );
	}

	/**
	 * Remove the value object at the specified position in this list.
	 *
	 * @param  index index of element to remove. 
	 *
	 * @exception  IndexOutOfBoundsException  when the index is out of range.
	 */
	public void remove( int index )
	{
		if(index < 0) throw new IndexOutOfBoundsException("index < 0");
		if(index >= list.size()) throw new IndexOutOfBoundsException( index + " >= " + list.size());
		// Later rows shift down by one, so their indexes drop by one.
		list.remove(index);
	}

	/**
	 * Return the number of rows.
	 *
	 * @return the number of rows.
	 */
	public int size()
	{
		return list.size();
	}

	/**
	 * Store the raw data VO in the "dataVO" field.
	 * @param vo
	 */
	public void setDataVO(Object vo){
		// Writes only the value map, so no type is recorded for dataVO; read it back through
		// getDataVO or get, not through the typed getters.
		this.fields.put("dataVO", vo);
	}

	public Object getDataVO(){
		// Returns null both when dataVO was never set and when it was set to null; no existence
		// check is made.
		return this.fields.get("dataVO");
	}
}
