/*
 * Keeps the signed-in member in Realm and two timestamps in SharedPreferences, and exposes the
 * reads and writes as RxJava sources. Each Realm operation opens an instance, runs a transaction
 * and closes the instance before it signals, so subscribers see committed data. Saving upserts the
 * member by mid and then makes it the main member. Deleting removes the main authenticated member
 * and its rights. The refresh and sync deadlines are the stored last-update or last-sync time plus
 * a fixed interval, and a missing key counts as timestamp 0.
 */
package com.evdarix.lib.mlkc.dependencies.stores.member

import android.content.Context
import android.content.SharedPreferences

import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Optional
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmQuery

import java.util.Date

//Store

class MemberStore(private val sharedPreferences: SharedPreferences,
		private val dateManager: IDateManager): IMemberStore {

	//****************************** Attributes

	private val lastUpdateAtKey: String = "user:profile:last_update_at"
	private val lastSyncAtKey: String = "user:profile:last_sync_at"
	/**
	 * Fifteen minutes, added to the last update time by getRefreshAt.
	 */
	private val refreshIntervalMillis: Long = (15 * 60 * 1000L)
	/**
	 * One hour, added to the last sync time by getSyncAt.
	 */
	private val syncIntervalMillis: Long = (60 * 60 * 1000L)

	//****************************** Public methods

	override fun getConnectedMember(): Maybe<KCMember> {
		// The member is copied out of Realm inside the transaction, so the emitted object is still
		// usable after the instance closes. If there is no main authenticated member, the Maybe
		// completes empty.
		return Maybe.create<KCMember> { maybe ->
			var member: KCMember? = null
			Utils.getRealmInstance().use { realm: Realm ->
				realm.executeTransaction { member = it.copyFirstMemberInto() }
			}
			member?.let { maybe.onSuccess(it) } ?: maybe.onComplete()
		}
	}

	override fun saveConnectedMember(member: KCMember): Completable {
		return Completable.create { completable ->
			Utils.getRealmInstance().use { realm: Realm ->
				realm.executeTransaction { saveMemberInRealm(member, it) }
			}
			// Stamping the time after the write moves the refresh deadline to fifteen minutes from
			// now.
			updateLastUpdateAtToNow()
			completable.onComplete()
		}
	}

	override fun saveConnectedMember(login: String, password: String, mid: String,
			memberInfo: Map<String, Any>?, context: Context): Completable {
		// Builds an unmanaged member flagged as main and authenticated, then hands it to the other
		// overload, which writes it and stamps the update time.
		return KCMember().apply {
			this.mid = mid
			this.login = login
			isAuthenticated = true
			isMainMember = true
			this.encryptPassword(context, password)
			KCMember.setInfo(this, memberInfo)
		}.run(::saveConnectedMember)
	}

	override fun deleteConnectedMember(): Completable {
		return Completable.create { completable ->
			Utils.getRealmInstance().use { realm: Realm ->
				realm.executeTransaction { it.deleteMemberAndRights() }
			}
			completable.onComplete()
		}
	}

	override fun observeOnConnectedMemberChanges(): Observable<Optional<KCMember>> {
		val realm = Utils.getRealmInstance()
		// On each change this emits the first main authenticated member. An error becomes an empty
		// Optional, so subscribers get a value instead of a terminal error.
		return realm.queryMainAuthenticatedMembers().findAll().asChangesetObservable()
				.map { change -> Optional<KCMember>(change.collection.firstOrNull()) }
				.onErrorReturn { Optional<KCMember>(null) }
	}

	override fun getRefreshAt(): Date {
		// For example, a stored 1,000,000 ms plus 900,000 ms gives a deadline of 1,900,000 ms.
		val lastUpdateAtMillis = sharedPreferences.getLong(lastUpdateAtKey, 0L)
		return dateManager.getDateFromTimestamp(lastUpdateAtMillis)
				.run { dateManager.addDelta(this,refreshIntervalMillis) }
	}

	override fun getSyncAt(): Date {
		val lastUpdateAtMillis = sharedPreferences.getLong(lastSyncAtKey, 0L)
		return dateManager.getDateFromTimestamp(lastUpdateAtMillis)
			.run { dateManager.addDelta(this,syncIntervalMillis) }
	}

	override fun updateLastUpdateAtToNow() {
		dateManager.getCurrentDate().time
			.run { sharedPreferences.edit().putLong(lastUpdateAtKey, this).apply() }
	}

	override fun deleteLastUpdateAt() {
		sharedPreferences.edit().remove(lastUpdateAtKey).apply()
	}

	override fun updateLastSyncAtToNow() {
		dateManager.getCurrentDate().time
			.run { sharedPreferences.edit().putLong(lastSyncAtKey, this).apply() }
	}

	override fun deleteLastSyncAt() {
		sharedPreferences.edit().remove(lastSyncAtKey).apply()
	}

	/**
	 * Selects the rights whose accountMid equals mid. deleteMemberAndRights uses it to clear a
	 * member's rights.
	 */
	fun getRightsRelatedToMember(realm: Realm, mid: String): RealmQuery<KCRight> {
		return realm.where(KCRight::class.java).equalTo("accountMid", mid)
	}

	//****************************** Utility Methods

	// Getter
	private fun Realm.queryMainAuthenticatedMembers(): RealmQuery<KCMember> {
		return where(KCMember::class.java)
			.equalTo("isMainMember", true).equalTo("isAuthenticated", true)
	}

	// Updater
	private fun saveMemberInRealm(member: KCMember, realm: Realm) {
		(realm.where(KCMember::class.java)
				.equalTo("mid", member.mid).findFirst()
				?: (KCRealm.createWithObjectId(realm, KCMember::class.java) as KCMember))
				.apply {
					// The record with the same mid is reused, or a new one is created through
					// KCRealm. Only these four fields are copied here, and the flags are set in
					// the pass below.
					this.mid = member.mid
					this.login = member.login
					rawPassword = member.rawPassword
					rawInfo = member.rawInfo
				}.run(realm::copyToRealmOrUpdate)

		// Every stored member is revisited. Members sharing the saved mid become main and
		// authenticated, and all others lose main status.
		realm.where(KCMember::class.java).findAll().onEach { storedMember ->
			storedMember.apply {
				if (this.mid == member.mid) {
					this.isMainMember = true
					this.isAuthenticated = true
				} else this.isMainMember = false
			}
		}.run(realm::copyToRealmOrUpdate)
	}

	private fun Realm.copyFirstMemberInto(): KCMember? {
		return queryMainAuthenticatedMembers().findFirst()?.let { member ->
			copyFromRealm(member)
		}
	}

	private fun Realm.deleteMemberAndRights() {
		// The mid is read before the members are deleted, because the rights can only be found
		// through it.
		queryMainAuthenticatedMembers().findFirst()?.mid?.let { mid ->
			getRightsRelatedToMember(this, mid).findAll().deleteAllFromRealm()
		}
		queryMainAuthenticatedMembers().findAll().deleteAllFromRealm()
	}
}
