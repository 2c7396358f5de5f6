/*
 * Declares the callbacks of a content-model walk as start and end pairs for the declaration and
 * for each group, with element calls between them; each end call repeats the type, and for groups
 * the multiplicity, given at its start.
 */
package com.minetra.dom.as;

/**
 * Receives the content model of an element declaration as DomSchemaDocument walks it: one
 * declaration, with nested groups and element names, each with its multiplicity.
 */
interface EltDeclBuilder {
	/** The kind of content a declaration allows. */
	enum DeclType { ANY, EMPTY, MIXED, ELEMENT_CONTENT }

	/** The kind of group: a choice (a | b) or a sequence (a, b). */
	enum SeqType { CHOICE, SEQUENCE }

	/** How often an item may occur: once, ?, + or *. */
	enum MultType { ONE, ZERO_OR_ONE, ONE_OR_MORE, ZERO_OR_MORE }

	void startDecl(DeclType type);

	void endDecl(DeclType type);

	void startSeq(SeqType type, MultType multiplicity, boolean first);

	void endSeq(SeqType type, MultType multiplicity);

	void element(String name, MultType multiplicity, boolean first);
}
