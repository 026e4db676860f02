/*
 * Converts values between JDBC rows or statement parameters and the string-centred form the rest
 * of the program works with: numbers, booleans, dates and times travel as strings, and binary and
 * character large objects travel as wrapper objects. getColumnValueForType reads one column by its
 * java.sql.Types code. setColumnValueForType writes one into the current row of an updatable
 * ResultSet, and prepareColumnValueForType binds one to a PreparedStatement parameter; both parse
 * strings back through toTimestamp, decimalFromObject and booleanFromObject. The connection type
 * picks driver-specific paths, such as temporary LOBs and oracle.sql.TIMESTAMP on Oracle and boxed
 * Integer, Long or Double on SQLite and PostgreSQL. getSequenceValue fetches the next value of a
 * database sequence.
 */
package nl.fentedex.froq;

import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.INTERVALDS;
import oracle.sql.TIMESTAMP;

/**
 * Holds no fields and only static methods; most conversions read the connection type and the
 * timestamp format and rounding flag from the FroqRoot passed in.
 */
public class FroqSqlUtils
{
	/**
	 * Returns a new empty Vector whatever inSql holds, so callers get no variables from any query.
	 */
	public static Vector getQueryVariables(String inSql) throws Exception
	{
		return new Vector();
	}

	/**
	 * The format must contain a space, because the date-only pattern is everything before the
	 * first one; without a space, indexOf gives -1 and substring throws. Null input returns null
	 * before the format is touched.
	 */
	public static String fromTimestamp(Date inTimestamp, String format, boolean roundTimestamp)
	{
		if (inTimestamp == null)
			return null;

		// For example "dd-MM-yyyy HH:mm:ss.S" gives "dd-MM-yyyy", which is used for a value at
		// exactly midnight when rounding is on.
		String simpleFormat = format.substring(0, format.indexOf(" "));

		SimpleDateFormat df = new SimpleDateFormat(format);
		SimpleDateFormat sdf = new SimpleDateFormat(simpleFormat);
		// Calendar.getInstance uses the default time zone, so "midnight" is tested in that zone
		// and not in the database's zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(inTimestamp);
		if (roundTimestamp 
				&& cal.get(Calendar.HOUR_OF_DAY) == 0
				&& cal.get(Calendar.MINUTE) == 0
				&& cal.get(Calendar.SECOND) == 0
				&& cal.get(Calendar.MILLISECOND) == 0
				)
			return sdf.format(inTimestamp);
		else
			return df.format(inTimestamp);
	}

	/**
	 * Parses a string written by fromTimestamp (or typed by a user) back into a
	 * java.sql.Timestamp. With rounding on, a date-only string is accepted and gives midnight;
	 * with rounding off, the full pattern is always used. The connection type is accepted here but
	 * takes no part in parsing.
	 */
	public static java.sql.Timestamp toRegularTimestamp(String inTimestamp, String format, boolean roundTimestamp, int connectionType) throws Exception
	{
		if (inTimestamp == null)
			return null;

		
		
		// Trimming keeps a stray trailing space from making a date-only string look like date plus
		// time at the space test below.
		inTimestamp = inTimestamp.trim();
		
		// Same rule as in fromTimestamp: a format without a space throws here.
		String simpleFormat = format.substring(0, format.indexOf(" "));
		// With a two-letter year pattern, SimpleDateFormat keeps a four-digit year as written and
		// widens a two-digit year into the century around the current date, so these three formats
		// accept both year lengths on input. Other formats are used as given.
		if (format.equals("dd-MM-yyyy HH:mm:ss.S")) 
		{
			format = "dd-MM-yy HH:mm:ss.S";
			simpleFormat = "dd-MM-yy";
		}
		if (format.equals("yyyy/MM/dd HH:mm:ss.S"))
		{
			format = "yy/MM/dd HH:mm:ss.S";
			simpleFormat = "yy/MM/dd";
		}
		if (format.equals("yyyy-MM-dd HH:mm:ss.S"))
		{
			format = "yy-MM-dd HH:mm:ss.S";
			simpleFormat = "yy-MM-dd";
		}

		SimpleDateFormat df = new SimpleDateFormat(format);
		SimpleDateFormat sdf = new SimpleDateFormat(simpleFormat);

		// Only with rounding on may the time part be left out; otherwise a string without time
		// fails in df.parse below.
		if (roundTimestamp)
		{
			//zoek naar  " ": als die er niet is, dan alleen datum
			if (inTimestamp.indexOf(" ") == -1)
			{
				// The date-only pattern sets the time fields to zero, so the result is midnight in
				// the default time zone.
				java.sql.Timestamp ts = new Timestamp(sdf.parse(inTimestamp).getTime());
				return ts;
			}

		}
		// SimpleDateFormat is lenient by default, so out-of-range fields such as a month of 13
		// roll over instead of being rejected.
		return  new Timestamp(df.parse(inTimestamp).getTime());
	}

	/**
	 * Returns an oracle.sql.TIMESTAMP on Oracle and a java.sql.Timestamp on all other connection
	 * types, so callers must bind it with setObject or updateObject rather than setTimestamp.
	 */
	public static Object toTimestamp(String inTimestamp, String format, boolean roundTimestamp, int connectionType) throws Exception
	{
		java.sql.Timestamp ts = toRegularTimestamp(inTimestamp, format, roundTimestamp, connectionType);

		if (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE)
			return new TIMESTAMP(ts);
		else
			return ts;
	}

	// Large values are bound as a temporary BLOB or CLOB on Oracle, and as bytes or text elsewhere: not every driver takes a Blob or Clob

	private static void setBinary(Connection connection, PreparedStatement ps, int i, byte[] data, FroqRoot root) throws Exception
	{
		// The Oracle test reads the type from root's connection; the connection argument only
		// serves to create the temporary BLOB on the session the statement uses.
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE)
			ps.setBlob(i, getBlob(FroqConnection.CONNECTION_TYPE_ORACLE, connection, data));
		else
			ps.setBytes(i, data);
	}

	/**
	 * Same choice as setBinary, applied to a column of the current row of an updatable result set.
	 */
	private static void updateBinary(Connection connection, ResultSet resultSet, int columnNumber, byte[] data, FroqRoot root) throws Exception
	{
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE)
			resultSet.updateBlob(columnNumber, getBlob(FroqConnection.CONNECTION_TYPE_ORACLE, connection, data));
		else
			resultSet.updateBytes(columnNumber, data);
	}

	/**
	 * Oracle gets a temporary CLOB filled with the whole string; other drivers receive the plain
	 * string.
	 */
	private static void setCharacters(Connection connection, PreparedStatement ps, int i, String data, FroqRoot root) throws Exception
	{
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE)
			ps.setClob(i, getClob(FroqConnection.CONNECTION_TYPE_ORACLE, connection, data));
		else
			ps.setString(i, data);
	}

	/**
	 * Same choice as setCharacters, applied to a column of an updatable result set.
	 */
	private static void updateCharacters(Connection connection, ResultSet resultSet, int columnNumber, String data, FroqRoot root) throws Exception
	{
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE)
			resultSet.updateClob(columnNumber, getClob(FroqConnection.CONNECTION_TYPE_ORACLE, connection, data));
		else
			resultSet.updateString(columnNumber, data);
	}

	// a Date or Time for a DATE or TIME column: not every driver takes a Timestamp there
	private static Object dateOrTime(Object value, int sqlType)
	{
		// Anything that is not a java.sql.Timestamp passes through unchanged, including null and
		// the oracle.sql.TIMESTAMP returned by toTimestamp on Oracle.
		if (!(value instanceof Timestamp))
			return value;
		long time = ((Timestamp)value).getTime();
		// Any code other than DATE gives a Time; the callers here pass only DATE or TIME.
		return (sqlType == Types.DATE) ? new java.sql.Date(time) : new java.sql.Time(time);
	}

	/**
	 * PostgreSQL names an array type after its element type with a leading underscore, so "_int4"
	 * gives "int4"; other connections keep the name as given.
	 */
	private static String determineArrayBaseTypeName(FroqRoot aRoot, int aSQLType, String aSQLTypeName)
	{
		if (aRoot.connection().connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL && aSQLTypeName.startsWith("_"))
		{
			return aSQLTypeName.substring(1);
		}
		return aSQLTypeName;

	}

	/**
	 * Looks the element type name up in the connection's type-info table, whose values are Integer
	 * type codes, and falls back to Types.OTHER when the name is not found.
	 */
	private static int determineArrayBaseType(FroqRoot aRoot, int aSQLType, String aSQLTypeName)
	{
		String typeName = determineArrayBaseTypeName(aRoot, aSQLType, aSQLTypeName);

		Hashtable ti = aRoot.connectionMetaData().typeInfo();
		int type =  Types.OTHER;
		if (ti.get(typeName) != null)
			type = ((Integer)ti.get(typeName)).intValue();
		return type;
	}

	/**
	 * Most types come back as strings (null for SQL NULL), binary types as BinaryWrapper, CLOB and
	 * NCLOB as CharacterWrapper; types with no mapping throw an Exception naming the type.
	 * setColumnValueForType and prepareColumnValueForType expect these same shapes back.
	 */
	public static Object getColumnValueForType(ResultSet resultSet, int columnNumber, int sqlType, String underlyingTypeName, boolean fetchBlobContents, FroqRoot root) throws Exception
	{

		Object dbValue = null;
		switch (sqlType)
		{
			case Types.BIGINT:
			{
				// objectFromBigDecimal turns the value into its toString text and leaves null as
				// null; every numeric case goes through it.
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.BINARY:
			{
				// With fetchBlobContents false, the wrapper gets a null stream, so a row can be
				// read without pulling the binary data.
				dbValue = new BinaryWrapper(fetchBlobContents?resultSet.getBinaryStream(columnNumber):null);
				break;
			}

			case Types.BIT:
			{
				// getBoolean returns false for SQL NULL, so wasNull must be checked right after it
				// to tell NULL apart from a real false; otherwise the text is "true" or "false".
				dbValue = objectFromBoolean(resultSet.getBoolean(columnNumber));
				if (resultSet.wasNull())
					dbValue = null;
				break;
			}

			case Types.BOOLEAN:
			{
				// BOOLEAN, unlike BIT, is read as a decimal, so its text is numeric; the write
				// paths send it back as a decimal as well.
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.BLOB:
			{
				dbValue = new BinaryWrapper(fetchBlobContents?resultSet.getBinaryStream(columnNumber):null);
				break;
			}

			case Types.CHAR:
			{
				dbValue = resultSet.getString(columnNumber);
				break;
			}

			case Types.NCHAR:
			{
				dbValue = resultSet.getString(columnNumber);
				break;
			}

			case Types.NVARCHAR:
			{
				dbValue = resultSet.getString(columnNumber);
				break;
			}

			case Types.CLOB:
			{
				// Large character data is always wrapped, whatever fetchBlobContents says; the
				// Clob handed over may be null for SQL NULL.
				dbValue = new CharacterWrapper(resultSet.getClob(columnNumber));
				break;
			}

			case Types.DATE:
			{
				// Read through getTimestamp so the time of day survives; with midnight rounding
				// on, a value at midnight prints as date only.
				dbValue = fromTimestamp(resultSet.getTimestamp(columnNumber), root.timestampFormat(), root.timestampRoundMidnight());
				break;
			}

			case Types.DECIMAL:
			{
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}


			case Types.FLOAT:
			{
				// FLOAT is read with getObject, so the text is the toString of whatever object the
				// driver returns; a Double of ten billion, for instance, becomes "1.0E10", which
				// decimalFromObject can parse back.
				dbValue = objectFromBigDecimal(resultSet.getObject(columnNumber));
				break;
			}

			case Types.DOUBLE:
			{
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.INTEGER:
			{
				// On SQLite the driver's own object is used instead of getBigDecimal; the text is
				// that object's toString.
				dbValue = objectFromBigDecimal((root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE)?
            resultSet.getObject(columnNumber):resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.JAVA_OBJECT:
			{
				throw new Exception("JAVA_OBJECT type not supported");
			}


			case Types.LONGVARBINARY:
			{
				dbValue = new BinaryWrapper(fetchBlobContents?resultSet.getBinaryStream(columnNumber):null);
				break;
			}

			case Types.LONGVARCHAR:
			{
				dbValue = resultSet.getString(columnNumber);
				break;
			}

			case Types.NULL:
			{
				throw new Exception("NULL type not supported");
			}

			case Types.NUMERIC:
			{
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.OTHER:
			{
				// OTHER is chosen by the type name, compared without regard to case; any name not
				// listed throws.
				if (underlyingTypeName.equalsIgnoreCase("CHAR"))
				{
					dbValue =  resultSet.getString(columnNumber);
				}
				else if (underlyingTypeName.equalsIgnoreCase("NVARCHAR2"))
				{
					//TODO: check to see if it must be unicode
					dbValue =  resultSet.getString(columnNumber);
				}
				else if (underlyingTypeName.equalsIgnoreCase("NCHAR"))
				{
					//TODO: check to see if it must be unicode
					dbValue =  resultSet.getString(columnNumber);
				}
				else if (underlyingTypeName.equalsIgnoreCase("NCLOB"))
				{
					//TODO: check to see if it must be unicode
					dbValue =  new CharacterWrapper(resultSet.getClob(columnNumber));
				}
				else
				{
					System.out.println("sqlType:"+sqlType);
					System.out.println("sqlTypeName:"+underlyingTypeName);
					throw new Exception("OTHER type (" +underlyingTypeName+") not supported");
				}
				break;
			}

			case Types.REAL:
			{
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.REF:
			{
				throw new Exception("REF type not supported");
			}

			case Types.DATALINK:
			{
				throw new Exception("DATALINK type not supported");
			}

			case Types.SMALLINT:
			{
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.DISTINCT:
			{
				throw new Exception("DISTINCT type not supported");
			}

			case Types.STRUCT:
			{
				throw new Exception("STRUCT type not supported");
			}

			case Types.TINYINT:
			{
				dbValue = objectFromBigDecimal(resultSet.getBigDecimal(columnNumber));
				break;
			}

			case Types.TIME:
			{
				// A java.sql.Time is still formatted with the full date-and-time pattern, so the
				// text carries whatever date part the driver puts into the Time.
				dbValue = fromTimestamp(resultSet.getTime(columnNumber), root.timestampFormat(), root.timestampRoundMidnight());
				break;
			}

			case Types.TIMESTAMP:
			{
				dbValue = fromTimestamp(resultSet.getTimestamp(columnNumber), root.timestampFormat(), root.timestampRoundMidnight());
				break;
			}

			case Types.VARBINARY:
			{
				// A column whose type name is exactly "RAW" is read as text, not wrapped; the
				// write paths send it back with updateString or setString.
				if (underlyingTypeName.equals("RAW"))
				{
					dbValue = resultSet.getString(columnNumber);
				}
				else
				{
					dbValue = new BinaryWrapper(fetchBlobContents?resultSet.getBinaryStream(columnNumber):null);
				}
				break;
			}

			case Types.VARCHAR:
			{
				dbValue = resultSet.getString(columnNumber);
				break;
			}

			case Types.ARRAY:
			{
				// An array comes back as the driver's string form; the write paths rebuild it from
				// that string through FroqGenericArray.
				dbValue = resultSet.getString(columnNumber);
				break;

			}

			default:
			{
				// Vendor type codes not listed above are chosen by type name, compared here with
				// exact case, unlike the OTHER case.
				if (underlyingTypeName.equals("INTERVALDS"))
				{
					// The cast requires the driver to return oracle.sql.INTERVALDS; its string
					// form is what the write paths turn back into an INTERVALDS.
					INTERVALDS o = (INTERVALDS) resultSet.getObject(columnNumber);
					dbValue = (o!= null)?o.toString():null;
				}
				else if (underlyingTypeName.equals("TIMESTAMP") || underlyingTypeName.equals("TIMESTAMPTZ"))
				{
					dbValue = fromTimestamp(resultSet.getTimestamp(columnNumber), root.timestampFormat(), root.timestampRoundMidnight());
				}
				else if (underlyingTypeName.equals("DATE"))
				{
					dbValue = fromTimestamp(resultSet.getTimestamp(columnNumber), root.timestampFormat(), root.timestampRoundMidnight());
				}
				else if (underlyingTypeName.equals("ROWID"))
				{
					dbValue = resultSet.getString(columnNumber);
				}
				else
				{
					throw new Exception("Unexpected sql type "+sqlType+" "+underlyingTypeName);
				}
				break;
			}

		}
		return dbValue;
	}

	/**
	 * Writes into the current row of an updatable result set; per JDBC, the change reaches the
	 * database only when the caller later updates or inserts that row. Null becomes SQL NULL
	 * before any cast, so the casts below never meet null.
	 */
	public static void  setColumnValueForType(Connection connection, ResultSet resultSet, int columnNumber, int sqlType, String underlyingTypeName, Object dbValue, FroqRoot root) throws Exception
	{
		if (dbValue == null)
			resultSet.updateNull(columnNumber);
		else
			switch (sqlType)
			{
				case Types.BIGINT:
				{
					// decimalFromObject returns null for blank strings and for any type other than
					// String or BigDecimal, and updateBigDecimal then writes NULL.
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}


				case Types.BINARY:
				case Types.BLOB:
				{
					// Binary columns need a BinaryWrapper; any other object type fails the cast
					// with a ClassCastException.
					BinaryWrapper bw = (BinaryWrapper)dbValue;
					if (bw.isNull())
					{
						resultSet.updateNull(columnNumber);
					}
					else
					{
						updateBinary(connection, resultSet, columnNumber, bw.getData(), root);
					}
					break;
				}


				case Types.BIT:
				{
					// Only text equal to "true" in any case writes true; every other value, blank
					// included, writes false.
					resultSet.updateBoolean(columnNumber, booleanFromObject(dbValue));
					break;
				}

				case Types.BOOLEAN:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}


				case Types.CHAR:
				{
					resultSet.updateString(columnNumber, (String)dbValue);
					break;
				}

				case Types.NCHAR:
				{
					resultSet.updateString(columnNumber, (String)dbValue);
					break;
				}

				case Types.NVARCHAR:
				{
					resultSet.updateString(columnNumber, (String)dbValue);
					break;
				}

				case Types.CLOB:
				{
					// Accepts either a plain String or a CharacterWrapper; any other type leaves
					// stringValue null and writes NULL.
					String stringValue = null;
					if (dbValue instanceof String)
						stringValue = (String)dbValue;
					if (dbValue instanceof CharacterWrapper)
						stringValue = ((CharacterWrapper) dbValue).stringValue();

					if (stringValue == null)
					{
						resultSet.updateNull(columnNumber);
					}
					else
					{
						updateCharacters(connection, resultSet, columnNumber, stringValue, root);
					}
					break;
				}

				case Types.DATE:
				{

					// The string is parsed with the root's format and rounding rule, then cut down
					// to java.sql.Date when it is a java.sql.Timestamp.
					resultSet.updateObject(columnNumber, dateOrTime(toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()), sqlType));
					break;
				}

				case Types.DECIMAL:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}


				case Types.FLOAT:
				case Types.DOUBLE:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}

				case Types.INTEGER:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}


				case Types.JAVA_OBJECT:
				{
					throw new Exception("JAVA_OBJECT type not supported");
				}

				case Types.LONGVARBINARY:
				{
					BinaryWrapper bw = (BinaryWrapper)dbValue;
					if (bw.isNull())
					{
						resultSet.updateNull(columnNumber);
					}
					else
					{
						updateBinary(connection, resultSet, columnNumber, bw.getData(), root);
					}
					break;
				}

				case Types.LONGVARCHAR:
				{
					resultSet.updateString(columnNumber, (String)dbValue);
					break;
				}


				case Types.NULL:
				{
					throw new Exception("NULL type not supported");
				}


				case Types.NUMERIC:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}

				case Types.OTHER:
				{
					if (underlyingTypeName.equalsIgnoreCase("NVARCHAR2"))
					{
						//TODO: check to see if it must be unicode
						resultSet.updateString(columnNumber, (String)dbValue);
					}
					else
						if (underlyingTypeName.equalsIgnoreCase("NCHAR"))
						{
							//TODO: check to see if it must be unicode
							resultSet.updateString(columnNumber, (String)dbValue);
						}
						else
							if (underlyingTypeName.equalsIgnoreCase("NCLOB"))
							{
								// Same String-or-wrapper handling as the CLOB case above.
								String stringValue = null;

								if (dbValue instanceof String)
									stringValue = (String) dbValue;
								if (dbValue instanceof CharacterWrapper)
									stringValue = ((CharacterWrapper) dbValue).stringValue();

								if (stringValue == null)
								{
									resultSet.updateNull(columnNumber);
								}
								else
								{
									updateCharacters(connection, resultSet, columnNumber, stringValue, root);
								}

							}
							else
							{
								throw new Exception("OTHER type (" + underlyingTypeName+") not supported");
							}
					break;
				}

				case Types.REAL:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}

				case Types.REF:
				{
					throw new Exception("REF type not supported");
				}


				case Types.DATALINK:
				{
					throw new Exception("DATALINK type not supported");
				}

				case Types.SMALLINT:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}

				case Types.DISTINCT:
				{
					throw new Exception("DISTINCT type not supported");
				}


				case Types.STRUCT:
				{
					throw new Exception("STRUCT type not supported");
				}

				case Types.TINYINT:
				{
					resultSet.updateBigDecimal(columnNumber, decimalFromObject(dbValue));
					break;
				}

				case Types.TIME:
				{
					resultSet.updateObject(columnNumber, dateOrTime(toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()), sqlType));
					break;
				}

				case Types.TIMESTAMP:
				{
					// TIMESTAMP keeps the full parsed value, with no dateOrTime narrowing.
					resultSet.updateObject(columnNumber, toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()));
					break;
				}

				case Types.VARBINARY:
				{
					// The break inside this branch leaves the switch, so the wrapper cast below is
					// reached only for non-RAW columns.
					if (underlyingTypeName.equals("RAW"))
					{
						resultSet.updateString(columnNumber, (String)dbValue);
						break;
					}
					BinaryWrapper bw = (BinaryWrapper)dbValue;
					if (bw.isNull())
					{
						resultSet.updateNull(columnNumber);
					}
					else
					{
						updateBinary(connection, resultSet, columnNumber, bw.getData(), root);
					}
					break;
				}

				case Types.VARCHAR:
				{
					resultSet.updateString(columnNumber, (String)dbValue);
					break;
				}

				case Types.ARRAY:
				{
					// The array is rebuilt from its string form, together with the element type
					// code and element type name worked out for the connection.
					resultSet.updateObject(columnNumber, new FroqGenericArray((String)dbValue, determineArrayBaseType(root, sqlType, underlyingTypeName), determineArrayBaseTypeName(root, sqlType, underlyingTypeName)), Types.ARRAY);
					break;
				}

				default:
				{
					if (underlyingTypeName.equals("INTERVALDS"))
					{
						// The INTERVALDS string form, as read by getColumnValueForType, is parsed
						// back into an Oracle interval.
						resultSet.updateObject(columnNumber, new INTERVALDS((String)dbValue));
					}
					else if (underlyingTypeName.equals("TIMESTAMP") || underlyingTypeName.equals("TIMESTAMPTZ"))
					{
						resultSet.updateObject(columnNumber, toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()));
					}
					else if (underlyingTypeName.equals("DATE"))
					{
						resultSet.updateObject(columnNumber, toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()));
					}
					else
					{
						throw new Exception("Unexpected sql type "+sqlType+" "+underlyingTypeName);
					}
					break;
				}

			}
	}

	/**
	 * Oracle form is "SELECT schema.name.nextval from dual"; on PostgreSQL the query calls
	 * nextval('schema.name') and selects from the sequence relation itself, which has a single
	 * row, so one value comes back. Schema and name are placed into the SQL text as they are. The
	 * result is returned as a string.
	 */
	public static Object getSequenceValue(FroqConnection aConnection, FroqSequenceWrapper aSequenceWrapper) throws Exception
	{
		Statement statement = aConnection.connection().createStatement();
		ResultSet resultset = null;
		try
		{
			String query = "SELECT "+aSequenceWrapper.schema().schema()+"."+aSequenceWrapper.name()+".nextval from dual";
			if (aConnection.connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL)
			{
				query = "SELECT nextval('"+aSequenceWrapper.schema().schema()+"."+aSequenceWrapper.name()+"') FROM "+aSequenceWrapper.schema().schema()+"."+aSequenceWrapper.name();
			}
			resultset = statement.executeQuery(query);
			// No row at all is reported as a missing sequence rather than returned as null.
			if (resultset.next() == false)
			{
				throw new Exception("Couldn't find sequence");
			}
			else
			{
				return resultset.getString(1);
			}
		}
		finally
		{
			// If executeQuery threw, resultset is still null; the NullPointerException this causes
			// is caught, so the statement is still closed below. Both closes also run after the
			// return above.
			try
			{
				resultset.close();
			}
			catch (Exception e)
			{
				// TODO: handle exception
			}
			try
			{
				statement.close();
			}
			catch (Exception e)
			{
				// TODO: handle exception
			}
		}

	}

	/**
	 * Binds parameter i, counted from 1 as in JDBC. Null is bound with setNull under the column's
	 * own type code, before any cast, so the switch never sees null.
	 */
	public static void prepareColumnValueForType(Connection connection, PreparedStatement ps, int i, int sqlType, String underlyingTypeName, Object dbValue, FroqRoot root) throws Exception
	{
		if (dbValue == null)
			ps.setNull(i, sqlType);
		else
			switch (sqlType)
			{
				case Types.BIGINT:
				{
					if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL)
					{
						// PostgreSQL resolves a function by its argument types: bind a bigint, not a numeric
						BigDecimal bValue = decimalFromObject(dbValue);
						// longValue drops any fraction, so "7.9" binds 7; a blank string gives
						// null, which is bound as a typed NULL.
						ps.setObject(i, (bValue != null) ? new Long(bValue.longValue()) : null, Types.BIGINT);
					}
					else
						ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}


				case Types.BINARY:
				case Types.BLOB:
				{
					BinaryWrapper bw = (BinaryWrapper)dbValue;
					if (bw.isNull())
					{
						// The NULL here is typed BINARY, while the LONGVARBINARY and VARBINARY
						// cases below type theirs as BLOB.
						ps.setNull(i, Types.BINARY);
					}
					else
					{
						setBinary(connection, ps, i, bw.getData(), root);
					}
					break;
				}



				case Types.BIT:
				{
					ps.setBoolean(i, booleanFromObject(dbValue));
					break;
				}

				case Types.BOOLEAN:
				{
					ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}


				case Types.CHAR:
				{
					ps.setString(i, (String)dbValue);
					break;
				}


				case Types.CLOB:
				{
					// A CharacterWrapper is unwrapped unless it marks NULL; any other value must
					// be a String, or the cast throws a ClassCastException.
					String stringValue = null;
					if (dbValue instanceof CharacterWrapper)
					{
						CharacterWrapper cw = (CharacterWrapper)dbValue;
						if(!cw.isNull())
						{
							stringValue = cw.stringValue();
						}
					}
					else
						stringValue = (String)dbValue;
					if (stringValue == null)
					{
						ps.setNull(i, Types.CLOB);
					}
					else
					{
						setCharacters(connection, ps, i, stringValue, root);
					}
					break;
				}

				case Types.DATE:
				{

					// The parsed timestamp is passed with target type DATE, leaving the narrowing
					// to the driver; on Oracle the value is an oracle.sql.TIMESTAMP.
					ps.setObject(i, toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()), sqlType);
					break;
				}

				case Types.DECIMAL:
				{
					ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}


				case Types.FLOAT:
				{
					if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE)
					{
						// SQLite gets a boxed Double instead of a BigDecimal; a blank string gives
						// null.
						BigDecimal bValue = decimalFromObject(dbValue);
						Double dValue = null;
						if (bValue != null)
							dValue = new Double(bValue.doubleValue());
						ps.setObject(i, dValue);
					}
					else
					{
						ps.setBigDecimal(i, decimalFromObject(dbValue));
					}
					break;
				}

				case Types.DOUBLE:
				{
					ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}
				case Types.INTEGER:
				{
					// intValue drops the fraction and keeps only the low 32 bits, so "3.7" binds 3
					// and "3000000000" binds -1294967296.
					if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE || root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_POSTGRESQL)
					{
						BigDecimal bValue = decimalFromObject(dbValue);
						Integer iValue = null;
						if (bValue != null)
							iValue = new Integer(bValue.intValue());
						ps.setObject(i, iValue);
					}
					else
					{
						ps.setBigDecimal(i, decimalFromObject(dbValue));
					}
					break;
				}


				case Types.JAVA_OBJECT:
				{
					throw new Exception("JAVA_OBJECT type not supported");
				}

				case Types.LONGVARBINARY:
				{
					BinaryWrapper bw = (BinaryWrapper)dbValue;
					if (bw.isNull())
					{
						ps.setNull(i, Types.BLOB);
					}
					else
					{
						setBinary(connection, ps, i, bw.getData(), root);
					}
					break;
				}

				case Types.LONGVARCHAR:
				{
					ps.setString(i, (String)dbValue);
					break;
				}


				case Types.NULL:
				{
					throw new Exception("NULL type not supported");
				}


				case Types.NUMERIC:
				{
					ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}

				case Types.OTHER:
				{
					if (underlyingTypeName.equalsIgnoreCase("NVARCHAR2"))
					{
						//TODO: check to see if it must be unicode
						ps.setString(i, (String)dbValue);
					}
					else
						if (underlyingTypeName.equalsIgnoreCase("NCHAR"))
						{
							//TODO: check to see if it must be unicode
							ps.setString(i, (String)dbValue);
						}
						else
							if (underlyingTypeName.equalsIgnoreCase("NCLOB"))
							{
								// Unlike the CLOB case, NCLOB requires a CharacterWrapper; a plain
								// String fails this cast.
								CharacterWrapper cw = (CharacterWrapper)dbValue;
								if (cw.isNull())
								{
									ps.setNull(i, Types.CLOB);
								}
								else
								{
									setCharacters(connection, ps, i, cw.stringValue(), root);
								}

							}
							else
							{
								throw new Exception("OTHER type (" + underlyingTypeName+") not supported");
							}
					break;
				}

				case Types.REAL:
				{
					ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}

				case Types.REF:
				{
					throw new Exception("REF type not supported");
				}


				case Types.DATALINK:
				{
					throw new Exception("DATALINK type not supported");
				}

				case Types.SMALLINT:
				{
					ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}

				case Types.DISTINCT:
				{
					throw new Exception("DISTINCT type not supported");
				}


				case Types.STRUCT:
				{
					throw new Exception("STRUCT type not supported");
				}

				case Types.TINYINT:
				{
					ps.setBigDecimal(i, decimalFromObject(dbValue));
					break;
				}

				case Types.TIME:
				{
					// TIME is narrowed to java.sql.Time by dateOrTime, except on Oracle, where
					// toTimestamp returns an oracle.sql.TIMESTAMP that passes through.
					ps.setObject(i, dateOrTime(toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()), sqlType));
					break;
				}

				case Types.TIMESTAMP:
				{
					ps.setObject(i, toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()), sqlType);
					break;
				}

				case Types.VARBINARY:
				{
					if (underlyingTypeName.equals("RAW"))
					{
						ps.setString(i, (String)dbValue);
						break;
					}
					BinaryWrapper bw = (BinaryWrapper)dbValue;
					if (bw.isNull())
					{
						// The bytes go through setBinary, so Oracle receives a temporary BLOB and
						// other drivers receive plain bytes.
						ps.setNull(i, Types.BLOB);
					}
					else
					{
						setBinary(connection, ps, i, bw.getData(), root);
					}
					break;
				}



				case Types.VARCHAR:
				{
					ps.setString(i, (String)dbValue);
					break;
				}

				case Types.ARRAY:
				{
					ps.setObject(i, new FroqGenericArray((String)dbValue, determineArrayBaseType(root, sqlType, underlyingTypeName), determineArrayBaseTypeName(root, sqlType, underlyingTypeName)), Types.ARRAY);
					break;
				}

				default:
				{
					// The interval text is turned into an oracle.sql.INTERVALDS before binding.
					if (underlyingTypeName.equals("INTERVALDS"))
					{
						if (dbValue != null)
							dbValue = new INTERVALDS((String)dbValue);
						else
							dbValue = null;
						ps.setObject(i, (INTERVALDS) dbValue);
					}
					else if (underlyingTypeName.equals("TIMESTAMP") || underlyingTypeName.equals("TIMESTAMPTZ"))
					{
						ps.setObject(i, toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()));
					}
					else if (underlyingTypeName.equals("DATE"))
					{
						ps.setObject(i, toTimestamp((String)dbValue, root.timestampFormat(), root.timestampRoundMidnight(), root.connection().connectionType()));
					}
					else
					{
						throw new Exception("Unexpected sql type "+sqlType+" "+underlyingTypeName);
					}
					break;
				}

			}
	}

	/**
	 * Returns the toString of any object, not just BigDecimal, so a BigDecimal of 1.50 keeps its
	 * scale as "1.50".
	 */
	private static Object objectFromBigDecimal(Object input) throws Exception
	{
		if (input == null)
			return null;
		return input.toString();
	}

	/**
	 * A String is read with a comma as decimal separator, so "12,5" gives 12.5, but "1.234,5"
	 * becomes "1.234.5" and throws a NumberFormatException. Only blank strings are trimmed, so a
	 * non-blank value with surrounding spaces also throws. Any type other than String or
	 * BigDecimal, an Integer included, gives null.
	 */
	private static BigDecimal decimalFromObject(Object input) throws Exception
	{
		if (input == null)
		{
			return null;
		}
		if (input instanceof BigDecimal)
			return (BigDecimal)input;
		if (input instanceof String)
		{
			if (((String)input).trim().length() == 0)
				return null;
			else
				return new BigDecimal((((String)input).replace(',', '.')));
		}

		return null;
	}

	/**
	 * Gives the text "true" or "false", the form booleanFromObject reads back.
	 */
	private static Object objectFromBoolean(boolean input) throws Exception
	{
		return input+"";
	}

	/**
	 * Only a String equal to "true" in any case gives true; the text is not trimmed, so " true"
	 * gives false, and any non-String, a Boolean included, gives false.
	 */
	private static boolean booleanFromObject(Object input) throws Exception
	{
		if (input instanceof String)
		{
			if (((String)input).trim().length() == 0)
				return false;
			else
				return new Boolean(input+"").booleanValue();
		}

		return false;
	}

	/**
	 * Every caller here passes the Oracle constant, so the generic branch is reached only if that
	 * changes.
	 */
	private static Clob getClob(int connectionType, Connection conn, String clobData) throws Exception
	{
		if (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE)
			return getOracleCLOB(conn, clobData);
		else
			return getGenericClob(conn, clobData);
	}

	private static Clob getGenericClob(Connection conn, String clobData) throws Exception
	{
		return new FroqGenericClob(clobData);
	}

	/**
	 * Creates a cached temporary CLOB that lasts until the session ends or it is freed, writes the
	 * whole string from the first character, and closes it before it is returned for binding.
	 */
	private static  CLOB getOracleCLOB(Connection conn, String clobData) throws Exception
	{
		CLOB tempClob = null;
		try
		{
			// Create a temporary CLOB in Oracle

			tempClob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);

			// Open the temporary CLOB in readwrite mode to enable writing

			tempClob.open(CLOB.MODE_READWRITE);

			// Get the output stream to write to the temporary CLOB

			Writer tempClobWriter = tempClob.setCharacterStream(1L);

			tempClobWriter.write(clobData);

			tempClobWriter.flush();

			// The writer must be closed before the LOB so the written characters are complete when
			// the LOB's open-close pair ends.
			tempClobWriter.close();
			tempClob.close();

		} catch(Exception exp)
		{
			// A temporary LOB that failed midway is freed so it does not hold space for the rest
			// of the session; the original exception is then rethrown.
			if (tempClob != null)
				tempClob.freeTemporary();
			throw exp;
		}

		return tempClob;

	}

	private static Blob getBlob(int connectionType, Connection conn, byte [] blobData) throws Exception
	{
		if (connectionType == FroqConnection.CONNECTION_TYPE_ORACLE)
			return getOracleBLOB(conn, blobData);
		else
			return getGenericBlob(conn, blobData);
	}

	private static Blob getGenericBlob(Connection conn, byte [] blobData) throws Exception
	{
		return new FroqGenericBlob(blobData);
	}

	/**
	 * Binary counterpart of getOracleCLOB: a cached session-duration temporary BLOB, filled from
	 * the first byte and closed before it is returned.
	 */
	private static  BLOB getOracleBLOB(Connection conn, byte [] blobData) throws Exception
	{
		BLOB tempBlob = null;
		try
		{
			// Create a temporary BLOB in Oracle

			tempBlob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);

			// Open the temporary BLOB in readwrite mode to enable writing

			tempBlob.open(BLOB.MODE_READWRITE);

			// Get the output stream to write to the temporary BLOB

			OutputStream tempBlobWriter = tempBlob.setBinaryStream(1L);

			tempBlobWriter.write(blobData);

			tempBlobWriter.flush();

			// The stream is closed before the LOB, the same order as in getOracleCLOB.
			tempBlobWriter.close();

			tempBlob.close();

		} catch(Exception exp)
		{
			// Frees the half-written temporary BLOB before the exception is rethrown.
			if (tempBlob != null)
				tempBlob.freeTemporary();
			throw exp;
		}

		return tempBlob;

	}


}
