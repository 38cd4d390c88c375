'use strict';
// Shows the caller's avatar, which the native side returns as a data: URL once the call is active.
window.TalrerixAvatar = {
  async show(call) {
    try {
      const { image } = await call('avatar');
      const avatar = document.getElementById('avatar');
      avatar.src = image;
      avatar.hidden = false;
    } catch (ignored) {
      // No avatar: the name stays alone.
    }
  },
};
