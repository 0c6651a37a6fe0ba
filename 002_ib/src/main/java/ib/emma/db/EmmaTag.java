/*
 * Holds a database index and a client sub-id as strings and converts them to and from JSON with
 * one shared Gson instance; only the two @Expose fields are written or read, under the keys "Db
 * Index" and "client_sub_id".
 */
package ib.emma.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmmaTag {
	/* static */
	protected static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	/* internal */
	@Expose
	@SerializedName("Db Index")
	private String dbIndex;

	@Expose
	@SerializedName("client_sub_id")
	private String clientSubId;

	/**
	 * Returns the JSON form of this tag.
	 */
	@Override
	public String toString() {
		return gson.toJson(this);
	}

	/**
	 * Convert this tag to a JSON string.
	 */
	public String toJson() {
		return gson.toJson(this);
	}

	/**
	 * Convert a JSON string to an EmmaTag.
	 */
	public static EmmaTag getEmmaTagFromJson(String json) {
		return gson.fromJson(json, EmmaTag.class);
	}

	public String getDbIndex() {
		return dbIndex;
	}

	public void setDbIndex(String dbIndex) {
		this.dbIndex = dbIndex;
	}

	public String getClientSubId() {
		return clientSubId;
	}

	public void setClientSubId(String clientSubId) {
		this.clientSubId = clientSubId;
	}

	/**
	 * Sets both fields and prints the tag's JSON through toString.
	 */
	public static void main(String[] args) {
		EmmaTag tag = new EmmaTag();
		tag.setClientSubId("");
		tag.setDbIndex("0000");

		tag.setDbIndex("0000");

		System.out.println(tag);
	}
}
