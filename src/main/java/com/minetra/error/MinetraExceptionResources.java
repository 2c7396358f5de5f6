/*
 * Supplies the message texts for numbered error codes as a fixed two-column table of key and
 * message. Its one method hands the whole table to the resource bundle base class, which reads
 * rows as key/message pairs. An exception such as MinetraLockNotGrantedException gives only its
 * code and string parameters, and the matching row's text holds numbered placeholders for those
 * parameters. The table is a static array built once when the class loads, so every instance
 * returns the same rows and no call order is needed.
 */
package com.minetra.error;

/**
 * Message table for error codes. Each row pairs a key built from a numeric error code with the
 * message text for that code. Exceptions refer to a message by the same number: for example,
 * MinetraLockNotGrantedException passes 101, which matches the "Lock not granted on lock id {0}"
 * row.
 */
public class MinetraExceptionResources extends
		MinetraExceptionResourceBundle
{
	/**
	 * Returns every row at once and does no per-code work: finding the row for one code is left to
	 * the base class, which matches a key built by asString from that code. A code with no row
	 * here has no message from this class, so adding a new exception code also means adding its
	 * row below.
	 */
	@Override
	public Object[][] getContents()
	{
		// Returns the shared static array itself, not a copy, so every instance of this bundle
		// hands out the same rows.
		return messageTable;
	}

	/**
	 * Each row is a pair: column 0 is asString of the code and column 1 is the message, and no
	 * code appears twice. Rows are not sorted by code (305 follows 408, 902 follows 1905), so a
	 * new row may go anywhere, but its code must not already be used. Placeholders are numbered by
	 * parameter position, not by where they sit in the text: row 2306 reads "Illegal property
	 * value ({1}) for property {0}", so the second parameter is printed first. In row 408, {0}
	 * follows "closed" with no space, so any separator must come from the parameter itself. Row
	 * 1820 has no text of its own before "{0}", so its first parameter carries the whole subject
	 * of the message.
	 */
	private static final Object[][] messageTable =
		{
				{
						asString(101),
						"Lock not granted on lock id {0}" },
				{
						asString(102),
						"You don't have the correct access level for this operation" },
				{
						asString(104),
						"Attempted operation on dead object of class {0}" },
				{
						asString(108),
						"Name cannot have \"/\" or \"#\", nor start with \"id:\": {0}" },
				{
						asString(111),
						"Attempted operation on closed object of class {0}" },
				{
						asString(300),
						"Federation {0} is already opened" },
				{
						asString(312),
						"Already connected to {0}" },
				{
						asString(313),
						"Super user is not allowed to connect to a database" },
				{
						asString(407),
						"Transaction should be joined with the active thread" },
				{
						asString(408),
						"This operation can only be done if the transaction is closed{0}" },
				{
						asString(305),
						"Incompatible minetra.jar versions. Server is {0}, client trying to connect is {1}" },
				{
						asString(306),
						"Server Id mismatch, remote session is {0} and server has {1}. Possibly caused by replaced federation." },
				{
						asString(450),
						"Database with name {0} already exists" },
				{
						asString(451),
						"Database with name {0} does not exist" },
				{
						asString(452),
						"Federation {0} not found" },
				{
						asString(453),
						"Incorrect federation schema, expected {0}, was {1}" },
				{
						asString(503),
						"Modification of authority properties of groups or users is not possible" },
				{
						asString(1808),
						"Only one index of this type allowed in context {0}" },
				{
						asString(1809),
						"Index type is not allowed on this context" },
				{
						asString(1810),
						"Indexlists are only supported on libraries and documents" },
				{
						asString(1811),
						"The indexed element in index {0} can only have one child node" },
				{
						asString(1812),
						"The indexed element can only have childnodes of type text or cdata section" },
				{
						asString(1814),
						"At least one element name should be defined" },
				{
						asString(1815),
						"Illegal value \"{0}\" for type {1} in index {2}" },
				{
						asString(1820),
						"{0}, maximum size is {1}" },
				{
						asString(1822),
						"Duplicate key in unique index: {0}" },
				{
						asString(1901),
						"Wait for merging threads of \"{0}\" was interrupted" },
				{
						asString(1902),
						"MultiPath index plugin failed to return index \"{0}\"" },
				{
						asString(1903),
						"MultiPath index \"{0}\" is offline" },
				{
						asString(1904),
						"Cannot change {0} of an existing index" },
				{
						asString(1905),
						"Deletion of SubPaths is not supported" },
				{
						asString(902),
						"Could not find file or resolve URL {0}" },
				{
						asString(1012),
						"Sub-resource error in XPointer Query" },
				{
						asString(1013),
						"Prefix {0} is not bound to a namespace URI" },
				{
						asString(1015),
						"The path {0} is invalid because of step {1}" },
				{
						asString(1100),
						"Invalid password, passwords cannot be null" },
				{
						asString(1101),
						"Invalid password, entered password does not match with stored password" },
				{
						asString(1103),
						"The Administrator cannot be deleted" },
				{
						asString(2204),
						"Non-catalog item, or catalog item from incorrect catalog, cannot be processed in this catalog" },
				{
						asString(2205),
						"You cannot remove the catalog from the root-library" },
				{
						asString(2206),
						"There is no catalog available on this library" },
				{
						asString(2207),
						"There is already a catalog on this library" },
				{
						asString(2209),
						"The catalog of the ASModel you are trying to link to is not in scope for the library the document is in" },
				{
						asString(2300),
						"No bootstrap file defined" },
				{
						asString(2302),
						"Missing value for property with name : {0}" },
				{
						asString(2306),
						"Illegal property value ({1}) for property {0}" },
				{
						asString(2303),
						"Value {0} of property with name {1} is not an integer" },
				{
						asString(2304),
						"Value {0} of property with name {1} is not a float" },
				{
						asString(2900),
						"Libraries and Documents must have names" },
				{
						asString(2901),
						"Node must be an xDB node" },
				{
						asString(2902),
						"Embedded links roundtrip" },
				{
						asString(2903),
						"The document is not found in both database and file system {0}" },
				{
						asString(3010),
						"An error occured during writing of the node, see stacktrace for details" },
				{
						asString(3002),
						"This method of the Abstract Schema subspec is not yet supported" },
				{
						asString(3003),
						"You may not activate internal subsets, as they are document specific" },
				{
						asString(3004),
						"You may not activate a content model that has not been added to a catalog yet, use addASModel first" },
				{
						asString(3008),
						"Only default DTD models are supported" },
				{ asString(3020), "Normalize document error: {0}" },
				{ asString(3021), "No grammar or location found of schema with location {0}" },
				{
						asString(3600),
						"{0} is no group of user {1}" },
				{
						asString(3800),
						"The result value requested is not valid for this query result" },
				{
						asString(5000),
						"The version with id {0} is already checked out by the user with name {1}" },
				{
						asString(5001),
						"This version is not checked out, so checking in is not possible" },
				{
						asString(5002),
						"This document is versioned and can only be changed through a versioning operation" },
				{
						asString(5003),
						"The label \"{0}\" already exists in this versionspace" },
				{
						asString(5004),
						"This version transaction can only be aborted by user {0} or the administrator" },
				{
						asString(5005),
						"Only checkin of Minetra DOMImplementation is allowed" },
				{
						asString(5007),
						"The document is already versioned" },
				{ asString(6000), "Generic Lucene error, check message: {0}" },
				{ asString(6001), "Index directory {0} does not exist" },
				{ asString(6002), "The provided query is not syntactically correct" },
				{ asString(6003), "The index in directory {0} is currently locked by another indexing process" },
				{ asString(6004), "The index directory {0} cannot be written" },
				{ asString(4001), "Full text search query parse error in query: {0}" },
				{ asString(7006), "Segment with id {0} already exists" },
				{ asString(7007), "Segment with id {0} is unknown" },
				{ asString(7008), "Segment {0} is not empty" },
				{ asString(7009), "Segment {0} is a temporary data segment" },
				{ asString(8000), "Error in bootstrap file: {0}" },
				{ asString(8001), "The server has terminated" },
				{ asString(8004), "Database {0} is used by an open transaction" },
				{ asString(2008), "The host name {0} could not be resolved" },
				{ asString(2009), "Connect to server at {0}:{1} failed" },
				{ asString(9000), "Cannot find library {0} in database {1}" },
				{ asString(9001), "Cannot backup non-detachable library {0}" },
				{ asString(9002), "Cannot backup non-readonly library {0}" },
				{ asString(9003), "Database {0} does not exist in bootstrap file {1}" },
				{ asString(9004), "Number of segments in the backup is {0} while number of segments ids is {1}" },
				{ asString(9005), "Segment id {0} does not exist in bootstrap file {1}" },
				{ asString(9006), "The library backup is newer than the current federation and thus is not allowed to be restored." },
				{ asString(9608), "Must restore primary connection before switching to a non-primary server" },
				{ asString(9609), "Performing update on multiple nodes, {0} and {1}, in a single transaction is not allowed." },
				{ asString(9501), "Node {0} does not exist." },
				{ asString(9610), "User {0} does not exist in database {1}." },
				{ asString(9611), "Database name {0} is invalid. It must be the current database." },
				{ asString(9613), "Cannot add/remove bindings for read-write segment/library." },
				{ asString(9614), "Cannot remove the last binding. A segment must be bound to at least one node." },
				{ asString(9618), "Node {0} cannot be removed because segment {1} is still bound to it." },
				{ asString(9619), "Node {0} cannot be removed because the node server is still running." },
				{ asString(9632), "Node {0} cannot be updated because the node server is still running." },
				{ asString(9624), "Locking a page bound to node {0} and then another page bound to node {1} may cause a distributed deadlock based on the current segment bindings" },
				{ asString(9622), "Operation {0} can be applied to readonly library only." },
				{ asString(9625), "After having acquired read locks on a library, a transaction cannot acquire write locks on the ancestors of the library." },
				{ asString(9626), "After having acquired a write lock on a library, a transaction can only acquire locks on the library and its descendants, or read locks on the ancestors of the library." },
				{ asString(9700), "RPC tracing can only be enabled or disabled via front-end side." },
				{ asString(9628), "The backup is created using an older version of xDB server and does not have necessary meta data." },
				{ asString(9629), "Library(ies) {0} cannot be found in the backup." },
				{ asString(9630), "Library {0} is possibly corrupted. {1}." },
				{ asString(9631), "Segment {0} of database {1} is not a library root segment." },
				{ asString(9633), "The log directory of the primary server cannot be reset.." },
				{ asString(9635), "An error occurred when setting the address of primary server." },
				{ asString(9636), "Cannot delete log file {0}." },
				{ asString(9637), "The specified log directory is already used." },
				{ asString(9638), "Cannot find log directory {0}." },
				{ asString(9639), "Removal of primary log directory is not allowed: {0}." },
				{ asString(9640), "In the boostrap file, for node {0}, were found {1} primary log directories (should be exactly one)" } };
}
