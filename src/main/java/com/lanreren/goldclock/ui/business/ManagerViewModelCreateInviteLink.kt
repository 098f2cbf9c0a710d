package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.service.InviteLinkService

/**
 * The link is built for the current business with the model's language flag.
 */
internal suspend fun ManagerViewModel.createInviteLinkOk(): InviteLinkService.Link =
    InviteLinkService.createLink(business, isEnglish)
