package com.evdarix.lib.mlkc.dependencies.repository.member

import com.evdarix.lib.mlkc.dependencies.repository.IRepository
import com.evdarix.lib.mlkc.model.KCMember

/**
 * Every call takes an optional completion that receives the Result; null means the caller is not
 * told the outcome. setAuthenticatedMember also accepts a null member.
 */
interface IMemberRepository : IRepository {

    /**
     * Refresh member and rights information
     * - member informations (Firstname, Last name, Preferences, etc...)
     * - rights informations (expiration and if paying or not)
     */
    fun refreshMember(completion: ((Result<Unit>) -> Unit)? = null)

    /**
     * Clear cached member and rights information
     */
    fun invalidate(completion: ((Result<Unit>) -> Unit)? = null)

    /**
     * Proxy User authentication
     */
    fun setAuthenticatedMember(member: KCMember?, completion: ((Result<Unit>) -> Unit)? = null)

    /**
     * Logout
     */
    fun logout(completion: ((Result<Unit>) -> Unit)? = null)
}
