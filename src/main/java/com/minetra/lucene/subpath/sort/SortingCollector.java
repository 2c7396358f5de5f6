/*
 * Collects hits into a bounded priority queue ordered by sort keys that are decoded from each
 * document's payload. For each new document, collect reads the payload bytes from the segment's
 * "payload" binary doc values or from the PayloadSimilarity, decodes one value per SortConfig, and
 * inserts a SortedHit into SortQueue. setNextReader must run for a segment before that segment's
 * documents are collected.
 */
package com.minetra.lucene.subpath.sort;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.subpath.FieldConfig;
import com.minetra.xDB_10_5_11.AbstractSessionCollector;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.SortableCodec;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.PriorityQueue;

public class SortingCollector extends AbstractSessionCollector<SortedHit> {
	/**
	 * Holds the doc values of the current segment and is replaced in setNextReader; it is null
	 * when that segment has no "payload" field, and then every hit gets the one-byte empty
	 * payload.
	 */
	private BinaryDocValues payloadValues;
	private SortedHit overflowed;
	private final List<SortConfig> sortFields;
	/**
	 * When this is non-null it must be a PayloadSimilarity, because collect casts it to read the
	 * payload.
	 */
	private final Similarity similarity;

	public SortingCollector(int winSize, List<SortConfig> sortConf, Similarity similarity,
			TransactionSession localSession) {
		super(new SortQueue(winSize, sortConf), localSession);
		this.sortFields = sortConf;
		this.similarity = similarity;
	}

	private SortingCollector(int size, SortingCollector original) {
		// The copy shares the sort keys and the similarity with the original but gets a new, empty
		// queue of the new size.
		super(new SortQueue(size, original.sortFields), original);
		this.sortFields = original.sortFields;
		this.similarity = original.similarity;
	}

	@Override
	public AbstractSessionCollector<SortedHit> createCollector(int newSize) {
		return new SortingCollector(newSize, this);
	}

	@Override
	public void collect(int doc) throws IOException {
		checkInterrupt();
		totalHits++;
		int docId = toGlobalDoc(doc);
		if (isCollected(docId))
			return;
		float score = getScore();
		byte[] bytes;
		if (similarity == null) {
			BytesRef ref = new BytesRef();
			if (payloadValues != null) {
				// The doc values are read with the segment-local doc, not with the id from
				// toGlobalDoc, because payloadValues belongs to the current segment.
				payloadValues.get(doc, ref);
				bytes = Arrays.copyOfRange(ref.bytes, ref.offset, ref.offset
						+ ref.length);
			} else {
				// This is one-byte long null-byte[] which represents no Payload
				// data.
				bytes = new byte[1];
			}
		} else {
			// This is the copy from the most recent scorePayload call; if no such call has run it
			// is null, and unmarshal then returns no fields.
			bytes = ((PayloadSimilarity) similarity).getPayload();
		}
		PayloadFields sortPayloadField = PayloadFields.unmarshal(bytes);
		Object sortedValues = null;
		// With several keys, the values form a list with one slot per SortConfig in order, nulls
		// included, and compareMultiple reads that list by position; with one key, the bare value
		// is stored for compareSingle.
		boolean multipleFields = sortFields.size() > 1;
		if (multipleFields) {
			sortedValues = Lists.newArrayList();
		}
		for (SortConfig conf : sortFields) {
			Object value = null;
			if (!conf.isNoValueInIndex()) {
				List<FieldConfig> fieldList = conf.getCandidates();
				int multiValueCount = 0;
				byte[] val = null;
				for (FieldConfig field : fieldList) {
					byte[] tmpBytes = sortPayloadField.getField(field
							.getValueFieldName());
					if (tmpBytes != null) {
						multiValueCount++;
						val = tmpBytes;
					}
				}
				// Exactly one present candidate supplies the value, and none leaves it null.
				// Example: if candidates f1 and f2 are both present in the payload, XPTY0004 is
				// raised.
				if (multiValueCount > 1) {
					throw new MinetraXQueryErrorException(null, "XPTY0004",
							"more than one fields meet the order-by clause");
				} else if (val != null) {
					int type = conf.getFieldType();
					// Field type codes: 0 string, 256 int, 512/1280/1536 long,
					// 768 float, 1024 double
					switch (type) {
					case MinetraIndexIf.TYPE_STRING:
						try {
							value = new String(val, PayloadFields.CHARSET_NAME);
						} catch (UnsupportedEncodingException e) {
							throw new MinetraException(MinetraException.INTERNAL_ERROR,
									"fatal error when decoding bytes to string");
						}
						break;
					case MinetraIndexIf.TYPE_INT:
						value = SortableCodec.decodeInt(val, 0);
						break;
					case MinetraIndexIf.TYPE_LONG:
					case MinetraIndexIf.TYPE_DATE_TIME:
					case MinetraIndexIf.TYPE_DATE:
						value = SortableCodec.decodeLongAt(val, 0);
						break;
					case MinetraIndexIf.TYPE_FLOAT:
						value = SortableCodec.decodeFloat(val, 0);
						break;
					case MinetraIndexIf.TYPE_DOUBLE:
						value = SortableCodec.decodeDouble(val);
						break;
					// Any other type code leaves the value null, so the hit sorts as empty for
					// this key.
					default:
					}
				}
			}
			if (multipleFields) {
				((List) sortedValues).add(value);
			} else {
				sortedValues = value;
			}

		}
		SortedHit candidate = new SortedHit(docId, score, sortedValues);
		// The candidate is marked before it is inserted. insertWithOverflow returns null while the
		// queue has room; otherwise it returns whichever of the queue top and the candidate ranks
		// lower, possibly the candidate itself, and that hit's doc is then unmarked.
		markCollected(docId);
		overflowed = pq.insertWithOverflow(candidate);
		if (overflowed != null) {
			unmarkCollected(overflowed.doc);
		}

		updateMaxScore(score);
	}

	@Override
	public void setNextReader(AtomicReaderContext context) throws IOException {
		super.setNextReader(context);
		AtomicReader indexReader = context.reader();
		payloadValues = null;
		payloadValues = indexReader.getBinaryDocValues("payload");
	}

	@Override
	protected ScoreDoc normalizeScoreDoc(SortedHit scoreDoc, float normFactor) {
		return new SortedHit(scoreDoc.doc, scoreDoc.score * normFactor,
				scoreDoc.getValues());
	}

	/**
	 * Lucene's PriorityQueue keeps its least element at the top and evicts that one first, so
	 * lessThan returning true means hitA is dropped before hitB, and the queue keeps the best
	 * winSize hits.
	 */
	private static final class SortQueue extends PriorityQueue<SortedHit> {
		private final List<SortConfig> sortFields;
		private final boolean singleField;

		private SortQueue(int size, List<SortConfig> sortConf) {
			super(size);
			this.sortFields = sortConf;
			this.singleField = sortConf.size() == 1;
		}

		protected boolean compare(SortedHit hitA, SortedHit hitB) {
			if (singleField) {
				return compareSingle(hitA, hitB);
			}
			return compareMultiple(hitA, hitB);
		}

		private boolean compareSingle(SortedHit hitA, SortedHit hitB) {
			SortConfig conf = sortFields.get(0);
			Object valA = hitA.getValues();
			Object valB = hitB.getValues();
			if (valA != null && valB != null) {
				// An ascending key returns true when hitA's value is larger, so larger values are
				// evicted first. Example with ascending ints and room for 2: after 5 and 1 the top
				// is 5, and inserting 3 evicts 5, which leaves 1 and 3. Ties and unhandled type
				// codes fall through to the doc comparison.
				int type = conf.getFieldType();
				if (type == 0) {
					Collation col = conf.getCollator();
					int res;
					if (col == null) {
						res = ((String) valA).compareTo((String) valB);
					} else {
						res = col.compare((String) valA, (String) valB);
					}
					if (res != 0) {
						if (conf.isDescending()) {
							return res < 0;
						}
						return res > 0;
					}
				} else if (type == 256) {
					int i1 = (Integer) valA;
					int i2 = (Integer) valB;
					if (i1 != i2) {
						if (conf.isDescending()) {
							return i1 < i2;
						}
						return i1 > i2;
					}
				} else if (type == 512
						|| type == 1536
						|| type == 1280) {
					long l1 = (Long) valA;
					long l2 = (Long) valB;
					if (l1 != l2) {
						if (conf.isDescending()) {
							return l1 < l2;
						}
						return l1 > l2;
					}
				} else if (type == 768) {
					float f1 = (Float) valA;
					float f2 = (Float) valB;
					if (f1 != f2) {
						if (conf.isDescending()) {
							return f1 < f2;
						}
						return f1 > f2;
					}
				} else if (type == 1024) {
					double d1 = (Double) valA;
					double d2 = (Double) valB;
					if (d1 != d2) {
						if (conf.isDescending()) {
							return d1 < d2;
						}
						return d1 > d2;
					}
				}
				return hitA.doc > hitB.doc;
			} else if (valA == null && valB == null) {
				return hitA.doc > hitB.doc;
			} else {
				// Exactly one value is empty here. Ascending with emptyGreatest ranks the empty
				// hit lowest, so empties sort last; descending with emptyGreatest ranks the
				// non-empty hit lowest, so empties sort first. Without emptyGreatest both
				// placements are reversed.
				if (conf.isDescending()) {
					if (conf.isEmptyGreatest()) {
						return valA != null;
					}
					return valA == null;
				} else {
					if (conf.isEmptyGreatest()) {
						return valA == null;
					}
					return valA != null;
				}
			}
		}

		private boolean compareMultiple(SortedHit hitA, SortedHit hitB) {
			List<Object> first = (List<Object>) hitA.getValues();
			List<Object> second = (List<Object>) hitB.getValues();
			int len = sortFields.size();
			// Keys are compared in SortConfig order, and the first key that differs decides.
			// Example with key 1 string ascending and key 2 int descending: ("a",3) against
			// ("a",7) ties on key 1, then 3 < 7 makes the first hit rank lower.
			for (int i = 0; i < len; i++) {
				SortConfig conf = sortFields.get(i);
				Object field1 = first.get(i);
				Object field2 = second.get(i);
				// When both values are empty, neither branch returns, and the loop moves on to the
				// next key.
				if (field1 != null && field2 != null) {
					int type = conf.getFieldType();
					if (type == 0) {
						Collation col = conf.getCollator();
						int res;
						if (col == null) {
							res = ((String) field1).compareTo((String) field2);
						} else {
							res = col.compare((String) field1, (String) field2);
						}
						if (res != 0) {
							if (conf.isDescending()) {
								return res < 0;
							}
							return res > 0;
						}
					} else if (type == 256) {
						int i1 = (Integer) field1;
						int i2 = (Integer) field2;
						if (i1 != i2) {
							if (conf.isDescending()) {
								return i1 < i2;
							}
							return i1 > i2;
						}
					} else if (type == 512
							|| type == 1536
							|| type == 1280) {
						long l1 = (Long) field1;
						long l2 = (Long) field2;
						if (l1 != l2) {
							if (conf.isDescending()) {
								return l1 < l2;
							}
							return l1 > l2;
						}
					} else if (type == 768) {
						float f1 = (Float) field1;
						float f2 = (Float) field2;
						if (f1 != f2) {
							if (conf.isDescending()) {
								return f1 < f2;
							}
							return f1 > f2;
						}
					} else if (type == 1024) {
						double d1 = (Double) field1;
						double d2 = (Double) field2;
						if (d1 != d2) {
							if (conf.isDescending()) {
								return d1 < d2;
							}
							return d1 > d2;
						}
					}
				} else if (field1 != null || field2 != null) {
					if (conf.isDescending()) {
						if (conf.isEmptyGreatest()) {
							return field1 != null;
						}
						return field1 == null;
					} else {
						if (conf.isEmptyGreatest()) {
							return field1 == null;
						}
						return field1 != null;
					}
				}
			}
			// If all keys tie, the higher doc ranks lower, so lower doc ids are kept.
			return hitA.doc > hitB.doc;
		}

		@Override
		protected boolean lessThan(SortedHit hitA, SortedHit hitB) {
			return this.compare(hitA, hitB);
		}
	}
}
