/*
 * Copies a Sequence into a List in a single pass. No elements gives the shared EmptyList, one
 * element goes through ListFactory.listOf, and two or more fill an ArrayList in iteration order.
 */
package sequence;

import collections.EmptyList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lists.ListFactory;

public abstract class SequenceUtils extends BaseSequence {
    public static List toList(Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return ListFactory.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
