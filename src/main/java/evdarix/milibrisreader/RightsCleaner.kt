package evdarix.milibrisreader

import com.evdarix.dependencyinjection.manager.KCRightManager
import com.evdarix.dependencyinjection.repository.rights.BaseRightsRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository

/**
 * Forgets the rights of the member leaving: they are due for a refresh, the stored ones are
 * deleted and no issue keeps a right it had from them (rights from the catalog stay).
 */
fun clearRights(rightsRepository: IRightsRepository) {
    rightsRepository.invalidate()
    (rightsRepository as? BaseRightsRepository)?.rightsStore?.deleteRights()?.blockingAwait()
    KCRightManager.compileRights()
}
