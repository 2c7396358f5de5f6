/*
 * Maps qualified element names to the page-and-slot addresses of elements. A name is the namespace
 * URI, a space and the local name, or the local name alone when there is no URI. Each modifier
 * pairs a date-range dispatcher from DateRangeMatcher with a visitor that turns every dispatched
 * change into a SingleValuePosting for this index, either applied directly or, for cached builds,
 * inserted through an IndexCreator. startDocument must run before qualifiedName, because it loads
 * the document's name base that resolves the name codes.
 */
package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexIf;

import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.dom.namebase.Namebase;

import java.util.Date;

public class ElementNameIndex extends TypedIndexBase {

	/**
	 * For example, URI urn:a and local name item give "urn:a item".
	 */
	public static final char URI_SEPARATOR = ' ';

	ElementNameIndex(Page page, int offset) {
		super(page, offset);
	}

	static ElementNameIndex create(DomLibraryChild context, String name, int indexOptions) {
		// Creates the record with the element-name type and the given options, then initializes it
		// with no external configuration.
		ElementNameIndex index = create(context, MinetraIndexIf.ELEMENT_NAME_INDEX, name, indexOptions);
		index.initializeWithConfig(context, (MinetraExternalIndexConfigurationIf) null);
		return index;
	}

	public boolean acceptsElement(String elementURI, String elementLocalName) {
		// Accepts every element, whatever its name.
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("Element name index");
		return buff.toString();
	}

	@Override
	public int getType() {
		return MinetraIndexIf.ELEMENT_NAME_INDEX;
	}

	private abstract class ElementNameModifierBase extends ElementIndexModifier {

		/**
		 * Set per document by startDocument and read by qualifiedName.
		 */
		private Namebase names;

		ElementNameModifierBase(MinetraIndex.ChangeType change, IndexChangeDispatcher strategy) {
			super(change, strategy);
		}

		ElementNameModifierBase(MinetraIndex.ChangeType change, IndexChangeDispatcher strategy, MinetraIndexInConstruction modifier) {
			super(change, strategy, modifier);
		}

		@Override
		void startDocument(DomDocument doc) {
			names = doc.getNameBase();
		}

		String qualifiedName(int uricode, int localcode) {
			String uri = names.get(uricode);
			String local = names.get(localcode);
			// With no URI for the code, the key is the local name alone, without the separator.
			if (uri == null) {
				return local;
			} else {
				return uri + URI_SEPARATOR + local;
			}
		}

		@Override
		public boolean isMergeable() {
			// Merging is possible only when this index is enabled.
			return ElementNameIndex.this.isEnabled();
		}

		@Override
		public ElementResolver getInfo() {
			return ElementNameIndex.this.getElementResolver();
		}

		@Override
		public boolean canMerge(BaseIndex2 index0) {
			// Merging is refused during construction and with this same index.
			return !isInConstruction() && !ElementNameIndex.this.isSameIndex(index0);
		}

	}

	@Override
	ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType change) {
		// Each modifier gets its own dispatcher, built with this index's version-info flag.
		IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
		return new ElementNameModifier(change, strategy);
	}

	@Override
	ElementIndexModifier createModifierInConstruction(DomNode top, MinetraIndex.ChangeType change, MetadataEntry ie, MinetraIndexInConstruction modifier) {
		IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
		return new ElementNameModifier(change, strategy, modifier);
	}

	@Override
	ElementIndexModifier createCachedModifier(final IndexCache cache) {
		// Cached building only adds entries, so its dispatcher handles additions only.
		final IndexChangeDispatcher strategy = new DateRangeMatcher.AddChangeHandler(hasVersionInfo());
		return new ElementNameModifierBase(MinetraIndex.ChangeType.ADD, strategy) {
			private final IndexCreator creator = ElementNameIndex.this.getCreator(cache);

			@Override
			void visitDirectedElement(final DomElement elem, final int uricode, final int localcode, DirectionOfModification direction,
					boolean isLibraryChildUpdate) {
				// Side-branch visits are not expected here, and this is checked only when
				// assertions are enabled.
				assert direction != DirectionOfModification.SIDEBRANCH;
				strategy.dispatchChange(elem, MinetraIndex.ChangeType.ADD, new IndexChangeListener() {
					@Override
					public void onChange(ChangeType change, ComparableRange<Date> range) {
						// Each posting goes through the creator with its date range, not straight
						// into the index.
						creator.insertKeyWithLengthAndDate(new SingleValuePosting(qualifiedName(uricode, localcode)), pageAndSlotOf(elem), 0, range);
					}
				});
			}

			@Override
			public void addIndex(BaseIndex2 index0) {
				// Merging is handled by the creator.
				creator.addIndex(index0);
			}
		};
	}

	@Override
	String getTypeName() {
		return "elementindex";
	}

	@Override
	ElementIndexModifier createRemoveModifier(DomNode top, MinetraIndex.ChangeType change) {
		IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
		return new ElementNameModifier(change, strategy);
	}

	@Override
	ElementIndexModifier createPreviousVersionModifier(DomBasicLibraryChild previousVersionDoc, DeletedVersion info) {
		// The change type is ADD, but the listener acts on whatever change and range the
		// DeleteVersionHandler dispatches.
		IndexChangeDispatcher strategy = new DateRangeMatcher.DeleteVersionHandler(hasVersionInfo(), info);
		return new ElementNameModifier(MinetraIndex.ChangeType.ADD, strategy);
	}

	@Override
	ElementIndexModifier createCurrentVersionModifier(DomBasicLibraryChild currentVersionDoc, DeletedVersion info) {
		IndexChangeDispatcher updateStrategy = new DateRangeMatcher.SingleVersionRemover(hasVersionInfo(), info);
		return new ElementNameModifier(MinetraIndex.ChangeType.ADD, updateStrategy);
	}

	private class ElementNameModifier extends ElementNameModifierBase {

		ElementNameModifier(MinetraIndex.ChangeType change, IndexChangeDispatcher strategy) {
			// A null construction modifier gives a normal modifier that is not in construction.
			this(change, strategy, null);
		}

		ElementNameModifier(MinetraIndex.ChangeType change, IndexChangeDispatcher strategy, MinetraIndexInConstruction modifier) {
			super(change, strategy, modifier);
		}

		@Override
		void visitDirectedElement(final DomElement elem, final int uricode, final int localcode, DirectionOfModification direction,
				boolean isLibraryChildUpdate) {
			// Side-branch visits make no change to the index.
			if(direction != DirectionOfModification.SIDEBRANCH){
				getVersioningStrategy().dispatchChange(elem, changeType, new IndexChangeListener() {
					@Override
					public void onChange(ChangeType change, ComparableRange<Date> range) {
						// During construction every change is recorded, but only removals are also
						// applied to the index directly.
						if (ElementNameModifier.this.isInConstruction()) {
							ElementNameModifier.this.getIndexInConstruction().recordChange(elem, change);
							if (change == MinetraIndex.ChangeType.REMOVE) {
								ElementNameIndex.this.applyPostingInRange(new SingleValuePosting(ElementNameModifier.this.qualifiedName(uricode, localcode)), pageAndSlotOf(elem), 0, range, change);
							}
						} else {
							// Outside construction each change is applied over its date range.
							ElementNameIndex.this.applyPostingInRange(new SingleValuePosting(ElementNameModifier.this.qualifiedName(uricode, localcode)), pageAndSlotOf(elem), 0, range, change);
						}
					}
				});
			}
		}

		@Override
		public void addIndex(BaseIndex2 index) {
			// Modifiers in construction cannot merge, so callers must not call this method on
			// them.
			if (isInConstruction()) {
				throw new UnsupportedOperationException("can't merge with IndexInConstruction modifier");
			}
			mergeIndex(ElementNameIndex.this, index);
		}
	}

}
