App.util = { twice: function (n) { return 2 * n; } };
