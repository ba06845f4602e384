/*
 * Gathers a full paged trash listing, then restores or deletes selected entries. The loader
 * fetches pages by cursor, starting from null, and rejects a listing whose snapshot, total,
 * cursors or ids disagree. The batch runner matches each entry by id against a fresh listing and
 * publishes results after every entry. It ends early when asked to stop, on unknown errors, or on
 * access, scope or auth failures.
 */
package jp.pelveno.caramel

/**
 * The first page fixes the snapshot and total that every later page must match.
 */
fun loadAllTrash(load:(String?)->TrashPage,check:()->Unit,loaded:(Int,Int)->Unit={_,_->}):Pair<TrashPage,List<TrashEntry>>{check();var page=load(null);val snapshot=page.snapshot;val total=page.total;val items=page.items.toMutableList();val ids=items.map{it.id}.toMutableSet();val seen=mutableSetOf<String>();loaded(items.size,total);var n=page.next
    // The seen set catches a repeated cursor. The items.size check fails early: with total 5,
    // pages of 3 and 3 throw at 6.
    while(n!=null){check();if(!seen.add(n))throw ContractError();page=load(n);if(page.snapshot!=snapshot||page.total!=total)throw ContractError();page.items.forEach{if(!ids.add(it.id))throw ContractError()};items+=page.items;if(items.size>total)throw ContractError();loaded(items.size,total);n=page.next}
    // Throws if the listing ends short of total. Returns the last page loaded with all items.
    if(items.size!=total)throw ContractError();return page to items}
// A "trash_changed" failure refreshes the listing once and retries the same entry.
@Throws(TrashSelectionChanged::class)
fun runTrashBatch(selected:List<TrashEntry>,action:String,fresh:()->List<TrashEntry>,change:(TrashEntry,String)->Unit,check:()->Unit,stop:()->Boolean,emit:(List<TrashResult>)->Unit):List<TrashResult>{require(action in setOf("restore","delete"));val out=selected.map{TrashResult(it)}.toMutableList();emit(out.toList());check();var map=fresh().associateBy{it.id};selected.forEachIndexed{i,e->check();if(stop())return out;try{val item=map[e.id]?.takeIf{it.canOperate}?:throw TrashSelectionChanged();try{change(item,action)}catch(f:Exception){if(trashErrorCode(f)!="trash_changed")throw f;check();map=fresh().associateBy{x->x.id};val retry=map[e.id]?.takeIf{it.canOperate}?:throw TrashSelectionChanged();check();if(stop())return out;change(retry,action)};out[i]=TrashResult(e,TrashResultStatus.COMPLETE)}catch(f:Exception){if(f is InterruptedException)throw f;val c=trashErrorCode(f);val expected=f is TrashSelectionChanged||c in setOf("trash_changed","restore_conflict","access_denied","scope_changed","auth_required","invalid_input");out[i]=TrashResult(e,if(expected)TrashResultStatus.FAILED else TrashResultStatus.UNKNOWN,if(f is TrashSelectionChanged)"項目が移動・変更されているため操作しませんでした。" else resourceError(f));emit(out.toList());if(!expected||c in setOf("access_denied","scope_changed","auth_required"))return out};emit(out.toList())};return out}
/**
 * Yields null for any exception that is not an ApiFailure.
 */
fun trashErrorCode(error:Exception)=(error as? ApiFailure)?.code
