package nl.fentedex.froq;

import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements several functions that help fresh users to
 * Froq to immediately accomplish things they want.
 */
public class FroqAssistant {

	/**
	 * Most methods read root.connection() on every call, so answers follow whichever connection
	 * root holds at that moment; with no connection they throw NullPointerException.
	 */
	private FroqRoot root = null;

	/**
	 * Creates a new object with the given root FroqRoot as its creator
	 *
	 * @param root the FroqRoot which created the object
	 */
	public FroqAssistant(FroqRoot root) {
		this.root = root;
	}

	/**
	 * @return wether the connection demands a schema choice.
	 */
	public boolean needsSchemaChoice() {
		// Returns true for every connection type.
		return true;
	}

	/**
	 * Whether indexes are always local to their table for this connection type.
	 *
	 * @return wether arbitrary indexes are always local
	 */
	public boolean indexesAreLocalOnTable() {
		// Only MySQL and SQL Server report local indexes; every other type, including unknown
		// ones, gets false.
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) return true;
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_SQLSERVER) return true;
		return false;
	}

	/**
	 * Whether an index can be given a direction (ascend or descend) for this connection type.
	 *
	 * @return wether indexes support direction specifications
	 */
	public boolean indexesSupportDirection() {
		// MySQL is the only type answering false; all others, unknown ones too, get true.
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) return false;
		return true;
	}

	/**
	 * Whether an index can be made a bitmap index for this connection type.
	 *
	 * @return wether indexes support bitmap specifications
	 */
	public boolean indexesSupportBitmap() {
		// Bitmap indexes, like expression indexes in the next method, are offered only for Oracle.
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) return true;
		return false;
	}

	/**
	 * Whether an index can be an expression index for this connection type.
	 *
	 * @return wether indexes support expression definitions
	 */
	public boolean indexesSupportExpression() {
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_ORACLE) return true;
		return false;
	}

	/**
	 * @return wether foreign keys can be added constraints
	 */
	public boolean constraintsSupportForeignKeys() {
		return true;
	}

	/**
	 * Whether condition check constraints can be added for this connection type.
	 *
	 * @return wether check conditions can be added as constraints
	 */
	public boolean constraintsSupportConditions() {
		// MySQL is the only type for which check conditions are not offered.
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) return false;
		return true;
	}

	/**
	 * Return the appropriate quoting character for identifiers.
	 *
	 * @return the quoting character
	 */
	public String identifierQuoteString() {
		return root.connection().identifierQuoteString();
	}

	/**
	 * @return the default column type which ends up in the SQL query
	 */
	public String defaultColumnType() {
		// The helper is looked up by connection type on every call rather than kept in a field, so
		// it always matches the current connection.
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.defaultColumnType();
	}

	/**
	 * Return a sorted Vector of the base type names.
	 *
	 * @return a Vector of the names of the base types.
	 */
	public Vector types() {
		// typeInfo maps type names to java.sql.Types codes. A Hashtable has no key order, so the
		// names are sorted below.
		Hashtable allTypes = root.connectionMetaData().typeInfo();
		Enumeration<String> types = allTypes.keys();
		Vector baseTypes = new Vector();
		Vector otherTypes = new Vector();
		while(types.hasMoreElements()) {
			String typeName = types.nextElement();
			Integer type = (Integer)allTypes.get(typeName);
			// types beginning with an underscore or of type OTHER are not base types
			if (null==type || type.intValue()==Types.OTHER || typeName.startsWith("_")) {
				otherTypes.add(typeName);
			} else {
				baseTypes.add(typeName);
			}
		}
		String[] list = (String[]) baseTypes.toArray(new String[0]);
		
		// String order is case-sensitive, so upper-case names sort before lower-case ones.
		Arrays.sort(list);
  
		String[] list2 = (String[]) otherTypes.toArray(new String[0]);
		Arrays.sort(list2);
		// Only base types are returned, and an empty typeInfo gives an empty Vector.
		Vector result = new Vector(Arrays.asList(list));
		return result;
	}

	/**
	 * Returns the schemas of the connection as fancy schema descriptors.
	 *
	 * @return a Vector of the appropriate sort with the schemas.
	 */
	public Vector schemas() {
		FroqConnectionMetaData fcmd = root.connectionMetaData();
		Vector v = fcmd.fancySchemas();
		return v;
	}

	/**
	 * Returns the initial schema of the connection: the catalog, the catalog with "|dbo",
	 * "Default" or the schema, depending on the connection type.
	 *
	 * @return the default schema of the user who logged in the connection.
	 */
	public String defaultSchema() {
		FroqConnectionMetaData fcmd = root.connectionMetaData();
		FroqCatalogSchema cs = fcmd.initialSchema();
		// MySQL answers with the catalog alone, SQL Server with the catalog plus the fixed suffix
		// "|dbo", and SQLite with the fixed name "Default" whatever the metadata holds.
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_MYSQL) return cs.catalog();
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_SQLSERVER) return cs.catalog()+"|dbo";
		if (root.connection().connectionType() == FroqConnection.CONNECTION_TYPE_SQLITE) return "Default";
		return cs.schema();
	}

	/**
	 * @param typeName the name of the type to check.
	 * @return wether or not the type can have its size specified.
	 */
	public boolean showSize(String typeName) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.canSpecifySizeForType(typeName);
	}

	/**
	 * Same as showSize, but this counts for the precision of a specific type instead of its size.
	 *
	 * @param typeName the name of the type to check.
	 * @return wether or not the type can have its precision specified.
	 */
	public boolean showPrecision(String typeName) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.canSpecifyPrecisionForType(typeName);
	}

	/**
	 * @param typeName the name of the type to check.
	 * @return wether or not the type requires to have its size specified.
	 */
	public boolean requireSize(String typeName) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.sizeForRequiredForType(typeName);
	}

	/**
	 * Returns whether the database supports autoNumber.
	 *
	 * @return wether the database supports the autoNumber constraint.
	 */
	public boolean supportsAutoNumber() {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.supportsAutoNumber();
	}

	/**
	 * Returns whether the database supports item comments.
	 *
	 * @return wether the database supports item comments.
	 */
	public boolean supportsCommentOn() {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.supportsCommentOn();
	}

	/**
	 * Return the comment SQL part of the create item script.
	 *
	 * @param fullTableDefinition the full definition of a table or column object.
	 * @param comment the comment text
	 * @return the comment SQL part of the create item script.
	 */
	public String commentSql(String fullTableDefinition, String comment) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.commentSql(fullTableDefinition,comment);
	}

	/**
	 * Returns the advanced table options for this connection type.
	 *
	 * @return a list of advanced table options
	 */
	public Vector advancedOptions() {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.advancedOptions();
	}

	/**
	 * Same as the helper's choicesForAdvancedOption, using the connection of this root.
	 *
	 * @param option the name of one of the advanced options from this driver
	 * @return the exact list of choices for this option
	 */
	public Vector choicesForAdvancedOption(String option) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		// Unlike advancedOptions, the option-specific methods hand the live JDBC connection to the
		// helper along with the option name.
		return helper.choicesForAdvancedOption(root.connection().connection(),option);
	}

	/**
	 * Same as the helper's defaultForOption, using the connection of this root.
	 *
	 * @param option the name of one of the advanced options from this driver
	 * @return the exact default string for this option
	 */
	public String defaultForOption(String option) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.defaultForOption(root.connection().connection(),option);
	}

	/**
	 * This method returns the create table script fragment
	 * for all options that are specified by the user and stored in a Vector option/value pairs.
	 *
	 * @param options the options specified by the user (pairs option/value)
	 * @return the SQL script fragment
	 */
	public String scriptForOptions(Vector options) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.scriptForOptions(root.connection().connection(),options);
	}

	/**
	 * This method returns the create table script fragment
	 * for all options that are specified by the user and stored in a Hashtable option/value pairs.
	 *
	 * @param options the options specified by the user (pairs option/value)
	 * @return the SQL script fragment
	 */
	public String scriptForOptions3(Hashtable options) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.scriptForOptions3(root.connection().connection(),options);
	}

	/**
	 * This method returns the index creation script fragment
	 * for all options that are specified by the user and stored in a Hashtable option/value pairs.
	 *
	 * @param options the options specified by the user (pairs option/value)
	 * @return the SQL script fragment
	 */
	public String scriptForIndexOptions3(Hashtable options) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.scriptForIndexOptions3(root.connection().connection(),options);
	}

	/**
	 * This method returns the constraint creation script fragment
	 * for all options that are specified by the user and stored in a Hashtable option/value pairs.
	 *
	 * @param options the options specified by the user (pairs option/value)
	 * @return the SQL script fragment
	 */
	public String scriptForConstraintOptions3(Hashtable options) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.scriptForConstraintOptions3(root.connection().connection(),options);
	}


	/**
	 * Returns the advanced index options for this connection type.
	 *
	 * @return a list of advanced index options
	 */
	public Vector advancedIndexOptions() {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.advancedIndexOptions();
	}

	/**
	 * Same as the helper's choicesForAdvancedIndexOption, using the connection of this root.
	 *
	 * @param option the name of one of the advanced options from this driver
	 * @return the exact list of choices for this option
	 */
	public Vector choicesForAdvancedIndexOption(String option) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.choicesForAdvancedIndexOption(root.connection().connection(),option);
	}

	/**
	 * Same as the helper's defaultForIndexOption, using the connection of this root.
	 *
	 * @param option the name of one of the advanced options from this driver
	 * @return the exact default string for this option
	 */
	public String defaultForIndexOption(String option) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.defaultForIndexOption(root.connection().connection(),option);
	}

	/**
	 * This method returns the SQL script fragment for all options that are specified by the user and stored in a Vector option/value pairs.
	 *
	 * @param options the options specified by the user (pairs option/value)
	 * @return the SQL script fragment
	 */
	public String scriptForIndexOptions(Vector options) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.scriptForIndexOptions(root.connection().connection(),options);
	}

	/**
	 * Returns the advanced constraint options for this connection type.
	 *
	 * @return a list of advanced constraint options
	 */
	public Vector advancedConstraintOptions() {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.advancedConstraintOptions();
	}

	/**
	 * Same as the helper's choicesForAdvancedConstraintOption, using the connection of this root.
	 *
	 * @param option the name of one of the advanced options from this driver
	 * @return the exact list of choices for this option
	 */
	public Vector choicesForAdvancedConstraintOption(String option) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.choicesForAdvancedConstraintOption(root.connection().connection(),option);
	}

	/**
	 * Same as the helper's defaultForConstraintOption, using the connection of this root.
	 *
	 * @param option the name of one of the advanced options from this driver
	 * @return the exact default string for this option
	 */
	public String defaultForConstraintOption(String option) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.defaultForConstraintOption(root.connection().connection(),option);
	}

	/**
	 * This method returns the SQL script fragment for all options that are specified by the user and stored in a Vector option/value pairs.
	 *
	 * @param options the options specified by the user (pairs option/value)
	 * @return the SQL script fragment
	 */
	public String scriptForConstraintOptions(Vector options) {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.scriptForConstraintOptions(root.connection().connection(),options);
	}

	/**
	 * Returns the quoted catalog and schema prefix for an object name in the given schema.
	 *
	 * @param schema the Froq fancy schema descriptor
	 * @return the correct prefix or an empty String
	 */
	public String qualifiedSchemaPrefix(String schema) {
		FroqCatalogSchema fcs=root.connectionMetaData().catalogSchemaForFancyString(schema);
		// Each present part is quoted and followed by the catalog separator. With quote " and
		// separator ".", catalog db and schema dbo give "db"."dbo". and with neither part the
		// prefix is the empty String.
		String catalogPrefix=(fcs.hasCatalog()?(identifierQuoteString()+fcs.catalog()+identifierQuoteString()+root.connection().catalogSeparator()):"");
		String schemaPrefix=(fcs.hasSchema()?(identifierQuoteString()+fcs.schema()+identifierQuoteString()+root.connection().catalogSeparator()):"");
		return catalogPrefix+schemaPrefix;
	}

	/**
	 * Returns the quoted object name, prefixed with the quoted catalog and schema of the given schema.
	 *
	 * @param schema the Froq fancy schema descriptor
	 * @param name the name of the object
	 * @return the correct prefixed object name or just the quoted name
	 */
	public String qualifiedObjectName(String schema, String name) {
		FroqCatalogSchema fcs=root.connectionMetaData().catalogSchemaForFancyString(schema);
		String catalogPrefix=(fcs.hasCatalog()?(identifierQuoteString()+fcs.catalog()+identifierQuoteString()+root.connection().catalogSeparator()):"");
		String schemaPrefix=(fcs.hasSchema()?(identifierQuoteString()+fcs.schema()+identifierQuoteString()+root.connection().catalogSeparator()):"");
		// This builds the same prefix as qualifiedSchemaPrefix, then adds the quoted name.
		// Example: schema HR and name EMP give "HR"."EMP" when the quote is " and the separator is
		// ".".
		return catalogPrefix+schemaPrefix+identifierQuoteString()+name+identifierQuoteString();
	}

	/**
	 * @return wether this driver uses assistants or not
	 */
	public boolean supportsAssistants() {
		FroqConnectionMetaDataHelper helper = FroqConnectionMetaDataHelper.getInstance(root.connection().connectionType());
		return helper.supportsAssistants();
	}


}
